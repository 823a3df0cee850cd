// Sends one payment to iPay: SendPayment.java MSISDN CODE NAME AMOUNT PAYBILL
import com.pridevik.reconnectus.Ipay;

public class SendPayment {

    public static void main(String[] args) {
        Ipay.createSsl();
        Ipay ipay = new Ipay();
        String now = ipay.genDate();
        System.out.println(ipay.sendRequest(now, args[0], args[1], args[2], args[3], now, args[4]));
    }
}
