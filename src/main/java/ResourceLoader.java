/*
 * Loads images from the application's resources and caches them by path, so repeated requests,
 * such as Tile fetching its sheets on every draw, reuse one Image. In plain mode the platform
 * decodes the resource by path. In decrypt mode the raw bytes are read, each byte after the first
 * four is XORed with those four in turn, and the image is decoded from the bytes after that
 * header. loadImage takes the mode from GameConfig, loadImageMode always loads plainly, and
 * clearCache empties the shared table so later calls load again.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
	// 图片资源缓存哈希表，用于存储已加载的图片
	private static Hashtable imageCache = new Hashtable(2);
	// 最后加载的图片引用
	private static Image lastImage = null;
	
	/**
	 * 将指定路径的文件加载为字节数组
	 * @param name 文件路径
	 * @return 文件的字节数组内容
	 * @throws RuntimeException 如果读取文件时发生IO错误
	 */
	private static byte[] readResource(String name) {
		// 通过String类的Class对象的getResourceAsStream()方法获取输入流
		InputStream in = name.getClass().getResourceAsStream(name);
        // 创建字节数组输出流来存储读取的数据
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		// Reads one byte per call until read returns -1. An IOException is rethrown unchecked,
		// with the path in its message.
		while(true) { // 无限循环读取数据直到文件末尾
			int num;
			try { // 尝试从输入流读取一个字节
				num = in.read();
			} catch (IOException e) { // 捕获IO异常并重新抛出
				throw new RuntimeException(new StringBuffer("[").append(name).append("").append(e.getMessage()).toString());
			}
			if (num < 0) { // 检查是否到达文件末尾（返回-1）
				byte[] bs = out.toByteArray(); // 将输出流转换为字节数组
				try { // 关闭输入流
					in.close();
				} catch (IOException e) {
				}
				return bs; // 返回构建好的字节数组
			}
			out.write(num); // 将读取的字节写入输出流
        }
	}
	
	/**
	 * 加载图片资源
	 * @param imageName 图片资源的路径
	 * @return 加载的Image对象，如果加载失败则返回null
	 */
    public static Image loadImage(String imageName) {
    	// 调用loadCached方法，使用配置中的解密设置
    	return loadCached(imageCache, imageName, GameConfig.getInstance().isDecryptResources());
    }

    /**
	 * 以非解密方式加载图片（参数isDecrypt不参与加载）
	 * @param imageName 图片资源的路径
	 * @param isDecrypt 未使用
	 * @return 加载的Image对象，如果加载失败则返回null
	 */
    public static Image loadImageMode(String imageName, boolean isDecrypt) {
    	// 调用loadCached方法，进行实际的图片加载
    	return loadCached(imageCache, imageName, false);
    }

    /**
	 * 从缓存中加载图片，如果缓存中没有，则加载并缓存
	 * @param cache 图片缓存哈希表
	 * @param name 图片资源的路径
	 * @param isDecrypt 是否需要解密加载
	 * @return 加载的Image对象，如果加载失败则返回null
	 */
	private static Image loadCached(Hashtable cache, String name, boolean isDecrypt) {
		// 从缓存中获取图片
		lastImage = (Image)cache.get(name);
		// A cache hit skips all loading, and the cached image also becomes lastImage.
		if(lastImage == null) {
			if(isDecrypt){ 
				// 读取图片资源的原始字节数据
				byte[] bs = readResource(name);
                byte[] xorEncode = new byte[4];
                System.arraycopy(bs, 0, xorEncode, 0, xorEncode.length);
				// 异或解密算法实现
				// key 为 文件头的4个字节
				// len 为 key 的长度
				byte len = 4;
				byte[] key = xorEncode;
				byte[] content = bs;
				// The bytes are decoded in place in bs, which is the same as content[4 + k] ^=
				// key[k % 4]. Example: an 11-byte file gives times 1 and sm 3, so bytes 4 to 7 use
				// key bytes 0 to 3 and bytes 8 to 10 use key bytes 0 to 2.
				int times = (bs.length-len)/len;
				int sm = (bs.length-len) % len;
				// 轮回所有次数
				for(int i=0;i<times;i++)
				{ // 执行每个块内的异或操作
					for(int j=0;j<len;j++)
					{  // 对每个字节执行异或操作
						content[len+i*len+j] ^= key[j];
					}
				}
				if(sm>0)
				{   // 处理文件末尾可能存在的不完整块
					byte[] tempkey=new byte[sm];
					System.arraycopy(key, 0, tempkey, 0, sm);
                    // 对最后不完整块的字节执行异或操作
					for(int temp=0;temp<tempkey.length;temp++)
					{
						content[len+times*len+temp] ^= tempkey[temp];
					}
				}					
                // 从解密后的字节数据创建图片
				lastImage = Image.createImage(bs, len, bs.length-len);
				cache.put(name, lastImage);
				if (lastImage == null) 
				{ // 尝试直接从资源路径创建图片
					try
					{
						lastImage = Image.createImage(name);
					}
					catch(IOException e)
					{
						System.out.println(new StringBuffer("\ufffd\u04b2\ufffd\ufffd\ufffd\ufffd\u013c\ufffd[").append(name).append("").toString());
					}
					cache.put(name, lastImage);
				}
            // 非加密模式下加载图片
			} else {
				try
				{   // 直接从路径创建图片
					lastImage = Image.createImage(name);
					// Only a successful load is cached. On IOException a message is printed and
					// null is returned, and the next call tries again.
					cache.put(name, lastImage);
				}
				catch(IOException e)
				{
					System.out.println(new StringBuffer("\ufffd\u04b2\ufffd\ufffd\ufffd\ufffd\u013c\ufffd[").append(name).append("").toString());
				}
			}
		}
		
		return lastImage;
	}
	
	/**
	 * 清空图片缓存
	 */
	public static void clearCache() {
		Hashtable cache;
		if ((cache = imageCache) != null)
			cache.clear();
	}

}
