// Stand-in for a browser's applet host (the Java plug-in or appletviewer, which JDK 17 lacks).
// It reads a page's <applet code width height> tag and its <param>s, shows the applet in a
// Frame, then calls init() and start(); minimizing the window calls stop(), restoring it start(),
// and closing it stop() and destroy().
//   java -cp target/classes stubs/AppletViewer.java target/classes/jheri.html

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer implements AppletStub, AppletContext {
    private final URL page;
    private final Map<String, String> params = new HashMap<>();

    AppletViewer(URL page) {
        this.page = page;
    }

    public static void main(String[] args) throws Exception {
        Applet applet = open(args[0]);
        ((Frame) applet.getParent()).addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
                System.exit(0);
            }
            public void windowIconified(WindowEvent e) { applet.stop(); }
            public void windowDeiconified(WindowEvent e) { applet.start(); }
        });
    }

    // Opens the page: the applet is shown before init(), as createImage() needs it displayable.
    static Applet open(String path) throws Exception {
        File file = new File(path);
        String html = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        AppletViewer host = new AppletViewer(file.toURI().toURL());
        Matcher tag = tags("applet", html);
        tag.find();
        Map<String, String> applet_tag = attributes(tag.group(1));
        Matcher param = tags("param", html);
        while (param.find()) {
            Map<String, String> p = attributes(param.group(1));
            host.params.put(p.get("name").toLowerCase(), p.get("value"));
        }

        String code = applet_tag.get("code").replaceFirst("\\.class$", "");
        Applet applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
        applet.setStub(host);
        applet.setPreferredSize(new Dimension(Integer.parseInt(applet_tag.get("width")), Integer.parseInt(applet_tag.get("height"))));
        Frame frame = new Frame(code);
        frame.add(applet);
        frame.pack();
        frame.setVisible(true);
        applet.init();
        applet.start();
        return applet;
    }

    static Matcher tags(String name, String html) {
        return Pattern.compile("<" + name + "\\s([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(html);
    }

    static Map<String, String> attributes(String text) {
        Map<String, String> map = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^\\s\"]+))").matcher(text);
        while (m.find()) map.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3));
        return map;
    }

    // AppletStub
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return page; }
    public URL getCodeBase() { return page; }
    public String getParameter(String name) { return params.get(name.toLowerCase()); }
    public AppletContext getAppletContext() { return this; }
    /**
     * A resize request is ignored here, whereas a browser host resizes the applet's area.
     */
    public void appletResize(int width, int height) { }

    // AppletContext
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    /**
     * This returns null instead of a playable clip, so any sound the applet loads through here is
     * absent.
     */
    public AudioClip getAudioClip(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
    /**
     * Both showDocument forms do nothing, where a browser would show the given page.
     */
    public void showDocument(URL url) { }
    public void showDocument(URL url, String target) { }
    public void showStatus(String status) { }
    public void setStream(String key, InputStream stream) { }
    /**
     * Streams are never stored, since setStream discards them and getStream always gives null.
     */
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
