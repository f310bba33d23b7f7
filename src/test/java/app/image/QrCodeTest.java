package app.image;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import vsys.iota.ScanQRActivity;

import static org.junit.Assert.assertEquals;

public class QrCodeTest {

    private static LuminanceSource qrImage(String text, int size) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        int[] pixels = new int[size * size];
        for (int i = 0; i < pixels.length; i++) {
            // A grey, low-contrast print: dark modules 0x404040 on 0xC0C0C0.
            pixels[i] = code.get(i % size, i / size) ? 0xFF404040 : 0xFFC0C0C0;
        }
        return new RGBLuminanceSource(size, size, pixels);
    }

    @Test
    public void blockBinarizerReadsBackQrCodes() throws Exception {
        LuminanceSource image = qrImage("https://scanhub.example/p/1", 200);
        assertEquals("https://scanhub.example/p/1",
                new QRCodeReader().decode(new BinaryBitmap(new BlockBinarizer(image))).getText());
        LuminanceSource small = qrImage("a", 30);
        assertEquals(new GlobalHistogramBinarizer(small).getBlackMatrix(), new BlockBinarizer(small).getBlackMatrix());
    }

    @Test
    public void detectEncodingTellsCharsetsApart() throws Exception {
        assertEquals("UTF8", EncodingDetector.detectEncoding("Tiếng Việt".getBytes(StandardCharsets.UTF_8), null));
        assertEquals("SJIS", EncodingDetector.detectEncoding("カタカナ".getBytes("Shift_JIS"), null));
        assertEquals("ISO8859_1", EncodingDetector.detectEncoding("café crème".getBytes(StandardCharsets.ISO_8859_1), null));
        assertEquals("UTF-16", EncodingDetector.detectEncoding("Tiếng Việt".getBytes(StandardCharsets.UTF_8),
                Collections.singletonMap(DecodeHintType.CHARACTER_SET, "UTF-16")));
    }

    private static SSLContext selfSignedContext() throws Exception {
        File store = File.createTempFile("server", ".p12");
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
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    /** Answers each path of routes with its status and Location, /n/K with 302 to /n/K+1, others with 200. */
    private static void serve(HttpServer server, String base, String... routes) {
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int status = 200;
            for (int i = 0; i < routes.length; i += 3) {
                if (routes[i].equals(path)) {
                    status = Integer.parseInt(routes[i + 1]);
                    exchange.getResponseHeaders().add("Location", routes[i + 2]);
                }
            }
            if (path.startsWith("/n/")) {
                status = 302;
                exchange.getResponseHeaders().add("Location", base + "/n/" + (Integer.parseInt(path.substring(3)) + 1));
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    @Test
    public void followRedirectsEndsWhereTheChainEnds() throws Exception {
        SSLContext context = selfSignedContext();
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        String secure = "https://127.0.0.1:" + https.getAddress().getPort();
        serve(https, secure, "/a", "301", secure + "/b", "/b", "302", secure + "/c", "/c", "307", secure + "/d",
                "/e", "308", secure + "/d");
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve(http, "", "/short", "302", secure + "/d");
        try {
            assertEquals(secure + "/d", ScanQRActivity.followRedirects(secure + "/a"));
            assertEquals(secure + "/e", ScanQRActivity.followRedirects(secure + "/e"));
            assertEquals(secure + "/n/11", ScanQRActivity.followRedirects(secure + "/n/0"));
            assertEquals(secure + "/d", ScanQRActivity.followRedirects("http://127.0.0.1:" + http.getAddress().getPort() + "/short"));
        } finally {
            https.stop(0);
            http.stop(0);
        }
    }
}
