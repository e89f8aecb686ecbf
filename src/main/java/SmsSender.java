/*
 * Loads payment settings from two bundled resources and sends one text message through the
 * Wireless Messaging API, returning the outcome as a byte code. The constructor reads /hn/w.w for
 * the destination number, the message body and a numeric suffix. loadConfig reads /hn/u.u for the
 * target count and the four strings SmsScreen shows. If w.w is absent, sendSms uses the built-in
 * number and body. It returns 0 sent, 1 refused by permission, -1 other failure and 2 not sent.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import javax.microedition.io.Connector;

public final class SmsSender {
    private String code = "X47";
    private long id = 10667766L;
    private String smsCode = null;
    private String suffix = null;
    /**
     * Target number of messages. It is read as one signed byte, so the range is -128 to 127.
     */
    public int status = 1;
    public String title = null;
    public String message = null;
    public String label = null;
    public String text = null;
    /**
     * A heading followed by five possible reasons a send can fail.
     */
    public static final String[] reasonTexts = new String[]{"\u539f\u56e0\u53ef\u80fd\u5982\u4e0b:", "\u5e76\u975e\u4e2d\u56fd\u79fb\u52a8\u7528\u6237", "\u7535\u8bdd\u5361\u5df2\u7ecf\u8fc7\u671f", "\u4f59\u989d\u4e0d\u8db3", "\u4fe1\u53f7\u4e0d\u8db3", "\u5176\u5b83"};
    private static String gameName = "\u6e38\u620f";

    static {
        new StringBuffer().append("\u5982\u679c\u6309\u652f\u4ed8\u540e,\u76f4\u63a5\u8f6c\u5230\u7528\u6237\u53d6\u6d88\u9875\u9762,\u8bf7\u6309\u4e0b\u9762\u6b65\u9aa4\u8bbe\u7f6e:^\u5b8c\u5168\u9000\u51fa\u6e38\u620f,\u7136\u540e\u6e38\u620f->").append(gameName).append("->\u53f3\u8f6f\u952e\u66f4\u591a->\u6743\u9650->\u4fe1\u606f\u529f\u80fd->\u9009\u62e9'\u6bcf\u6b21\u8be2\u95ee',").append("\u518d\u91cd\u65b0\u6253\u5f00'").append(gameName).append("'\u5c31\u53ef\u4ee5\u4ed8\u8d39,\u5e76\u8fdb\u884c\u6e38\u620f.").append("^\u672c\u6e38\u620f\u6536\u8d39\u6682\u65f6\u4e0d\u652f\u6301\u7d22\u7231K700C,K300C,\u8bfa\u57fa\u4e9a\u7684QD\u548c7650").toString();
    }

    public SmsSender() {
        String info;
        // If readInfo fails at any point, both fields become NOFILE, so smsCode is never null by
        // the time sendTo compares it.
        if ((info = this.readInfo()) != null) {
            this.suffix = info;
        } else {
            this.smsCode = "NOFILE";
            this.suffix = "NOFILE";
        }

    }

    private String readInfo() {
        String info = null;
        InputStream resource = this.getClass().getResourceAsStream("/hn/w.w");
        // The wrapper is built even when the resource is null, but it is only read when the
        // resource exists.
        DataInputStream stream = new DataInputStream(resource);
        if (resource != null) {
            try {
                this.smsCode = String.valueOf(stream.readInt());
                // The suffix is decimal text joined with no separator: ints 12 and 34 and a long
                // 56 give "123456".
                info = new StringBuffer().append(this.smsCode).append(stream.readInt()).append(stream.readLong()).toString();
                // A read that fails before here keeps the built-in body and number.
                this.code = stream.readUTF();
                this.id = stream.readLong();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }

        return info;
    }

    public final void loadConfig(int index) {
        InputStream resource = this.getClass().getResourceAsStream("/hn/u.u");
        DataInputStream stream = new DataInputStream(resource);
        if (resource != null) {
            try {
                // The first byte is skipped, and only one record is read.
                stream.skipBytes(1);

                for (int i = 0; i < 1; ++i) {
                    // A failed read partway leaves the later strings null.
                    this.status = stream.readByte();
                    this.title = stream.readUTF();
                    this.message = stream.readUTF();
                    this.label = stream.readUTF();
                    this.text = stream.readUTF();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }

    }

    public final byte sendSms() {
        return this.sendTo(this.id, this.code);
    }

    private byte sendTo(long number, String payload) {
        long sendTime = 0L;
        MessageConnection connection = null;
        byte result = 2;

        try {
            connection = (MessageConnection) Connector.open(new StringBuffer().append("sms://").append(number).toString());
            TextMessage message;
            (message = (TextMessage) connection.newMessage("text")).setAddress(new StringBuffer().append("sms://").append(number).toString());
            // When smsCode is "0" the body goes alone; otherwise the suffix is appended, turning
            // body "X47" with suffix "123456" into "X47123456".
            if (this.smsCode.equals("0")) {
                message.setPayloadText(payload);
            } else {
                message.setPayloadText(new StringBuffer().append(payload).append(this.suffix).toString());
            }

            // The time is taken just before send, so only the send call itself is measured below.
            sendTime = System.currentTimeMillis();
            connection.send(message);
            result = 0;
        } catch (SecurityException e) {
            result = 1;
        } catch (IOException e) {
            ;
        } catch (Exception e) {
            result = -1;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // a send that returns almost at once is treated as not sent
        if (System.currentTimeMillis() - sendTime < 200L) {
            // If the send was never reached, sendTime is still 0 and the elapsed time is huge, so
            // the catch result stands; only a completed send under 200 ms becomes 2.
            result = 2;
        }

        return result;
    }
}
