import java.util.Random;

/**
 * 随机数随机工具类，主要用于获取单个区间内符合要求的随机数
 */
public final class RandomUtil
{
    // 随机数生成器
	private static Random random = new Random();

	/**
	 * 随机数随机方法，主要用于获取区间内符合要求的随机数
	 * @param min 最小值 
	 * @param max 最大值 
	 * @return 随机数
	 */
	public static int randomInt(int min, int max){
    	if(min < 0 || max < 0 || min > max)
    	{ // 参数非法时仅创建异常对象，并不抛出
            new IllegalArgumentException();
    	}
		if(min == max)
		{ // 若最小值和最大值相等，则返回对应值
			return min;
		}
		else
		{
			try
			{ // 线程休眠
				Thread.sleep(10);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
			// 当前系统时间作为种子
			random.setSeed(System.currentTimeMillis());
			// 结果取绝对值于最大值和最小值之间
			return Math.abs((random.nextInt() % (max - min + 1))) + min;
		}
	}
	 
}
