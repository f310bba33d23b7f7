package app.image;

import com.google.zxing.*;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.*;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.*;

import vsys.iota.ScanQRActivity;

import static org.junit.Assert.assertEquals;

public class QrCodeTest {

    private static LuminanceSource qrImage(String text, int size) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        int[] pixels = new int[size * size];
        // Pixel i sits at column i % size and row i / size, the row-major order RGBLuminanceSource
        // takes.
        for (int i = 0; i < pixels.length; i++) {
            // A grey, low-contrast print: dark modules 0x404040 on 0xC0C0C0.
            pixels[i] = code.get(i % size, i / size) ? 0xFF404040 : 0xFFC0C0C0;
        }
        return new RGBLuminanceSource(size, size, pixels);
    }

    @Test
    public void blockBinarizerReadsBackQrCodes() throws Exception {
        // The text must survive encoding, BlockBinarizer and QRCodeReader on the low-contrast
        // image.
        LuminanceSource image = qrImage("https://scanhub.example/p/1", 200);
        assertEquals("https://scanhub.example/p/1",
                new QRCodeReader().decode(new BinaryBitmap(new BlockBinarizer(image))).getText());
        // At 30 pixels square, the test requires BlockBinarizer to give exactly the same matrix as
        // GlobalHistogramBinarizer.
        LuminanceSource small = qrImage("a", 30);
        assertEquals(new GlobalHistogramBinarizer(small).getBlackMatrix(), new BlockBinarizer(small).getBlackMatrix());
    }

    @Test
    public void detectEncodingTellsCharsetsApart() throws Exception {
        // Each string is encoded in one charset, and the detector must name it in ZXing's
        // spelling: "UTF8", "SJIS", "ISO8859_1".
        assertEquals("UTF8", EncodingDetector.detectEncoding("Tiếng Việt".getBytes(StandardCharsets.UTF_8), null));
        assertEquals("SJIS", EncodingDetector.detectEncoding("カタカナ".getBytes("Shift_JIS"), null));
        assertEquals("ISO8859_1", EncodingDetector.detectEncoding("café crème".getBytes(StandardCharsets.ISO_8859_1), null));
        // A CHARACTER_SET hint overrides the bytes: UTF-8 bytes come back as "UTF-16".
        assertEquals("UTF-16", EncodingDetector.detectEncoding("Tiếng Việt".getBytes(StandardCharsets.UTF_8),
                Collections.singletonMap(DecodeHintType.CHARACTER_SET, "UTF-16")));
    }

    private static SSLContext selfSignedContext() throws Exception {
        File store = File.createTempFile("server", ".p12");
        // The temp file is deleted so keytool creates a new keystore at that path; an empty
        // existing file would not load as one.
        store.delete();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret")
                .inheritIO().start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(store), "secret".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, "secret".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
        // The same store serves as key store and trust store, so the client trusts exactly this
        // one certificate.
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    /** Answers /NNN/rest with status NNN and Location base/rest, /n/K with 302 to base/n/K+1, others with 200. */
    private static void serve(HttpServer server, String base) {
        server.createContext("/", exchange -> {
            // A limit of 3 keeps the rest of the path whole: "/301/302/end" splits into "", "301"
            // and "302/end".
            String[] path = exchange.getRequestURI().getPath().split("/", 3);
            boolean loop = path[1].equals("n"), redirect = path[1].matches("\\d{3}");
            if (loop || redirect) {
                // /n/K points to /n/K+1, so that chain never ends; /NNN/rest points to /rest on
                // base.
                exchange.getResponseHeaders().add("Location", base + (loop ? "/n/" + (Integer.parseInt(path[2]) + 1) : "/" + path[2]));
            }
            // A length of -1 means the response has no body.
            exchange.sendResponseHeaders(loop ? 302 : redirect ? Integer.parseInt(path[1]) : 200, -1);
            exchange.close();
        });
        server.start();
    }

    @Test
    public void followRedirectsEndsWhereTheChainEnds() throws Exception {
        SSLContext context = selfSignedContext();
        // Set as the default so that the HttpsURLConnection used inside followRedirects trusts the
        // test certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        // Port 0 lets the system pick a free port, which getAddress reads back.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        String secure = "https://127.0.0.1:" + https.getAddress().getPort();
        serve(https, secure);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve(http, secure);
        try {
            // /301/302/307/end goes to /302/307/end, then to /307/end, then to /end, which answers
            // 200.
            assertEquals(secure + "/end", ScanQRActivity.followRedirects(secure + "/301/302/307/end"));
            // The /n chain never stops, so ending at /n/11 checks that followRedirects gives up
            // after a fixed number of hops and returns the URL it stopped at.
            assertEquals(secure + "/n/11", ScanQRActivity.followRedirects(secure + "/n/0"));
            // The HTTP server's 302 points to the HTTPS base, so this checks that a redirect from
            // http to https is followed.
            assertEquals(secure + "/end", ScanQRActivity.followRedirects("http://127.0.0.1:" + http.getAddress().getPort() + "/302/end"));
        } finally {
            // A delay of 0 stops each server at once, even if an exchange is still open.
            https.stop(0);
            http.stop(0);
        }
    }
}
