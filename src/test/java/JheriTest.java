/*
 * Drives the jheri applet end to end: each test opens the shipped page through AppletViewer, sends
 * it synthetic mouse events, and reads its fields and offscreen image. The frame thread runs
 * alongside the test and shares the flight state with it, so tests call hold() before writing
 * fields and start() afterwards to resume it. waitFor() polls until a condition holds, and
 * frames() uses it to wait for whole redraws. pixel() reads a.offImage as a BufferedImage, which
 * makes every colour check depend on that cast.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Each test opens the shipped page through the host stand-in, as the start command does.
public class JheriTest {
    /**
     * These are 24-bit RGB values compared with pixel(), which masks off alpha; MARK is only
     * painted at the corner by frames() so that a redraw can be detected.
     */
    static final int SKY = 0x5a5aff, GROUND = 0xaa925e, PANEL = 0x606060, RED = 0xff0000, MARK = 0x123456;

    /**
     * Gives each test a fresh directory, removed after it, for the shape file it writes.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    jheri a;

    @Before
    public void open() throws Exception {
        // Each test gets a new applet, and the cast holds only if the page's applet tag names
        // jheri.
        a = (jheri) AppletViewer.open("target/classes/jheri.html");
        frames(2);  // the first frame loads the fonts: a thread stopped in there breaks them for all
    }

    @After
    public void close() {
        // The applet is stopped before its Frame is disposed, so the frame thread is asked to end
        // before its window goes.
        a.stop();
        ((Frame) a.getParent()).dispose();
    }

    @Test
    public void pageOpensWithItsParametersModelMapAndPanel() throws Exception {
        // count() reads the int fields by reflection; the expected totals are the shipped file's
        // lines that start with "v " or "f ".
        assertEquals(lines("heri.txt", "v "), count("m_vertexs"));
        assertEquals(lines("heri.txt", "f "), count("m_facen"));
        assertEquals(lines("map.txt", "v "), count("ma_vertexs"));
        assertEquals(lines("map.txt", "f "), count("ma_facen"));
        assertEquals(0.012, a.fEngineFactor, 1e-9);  // para_engine 12, in thousandths
        assertEquals(800, a.fZoom, 0);  // para_zoom left out
        // The sky is sampled 5 pixels above iHorizon and the ground 5 below, and the panel is
        // sampled 90 pixels in from its corner.
        waitFor("sky, ground and panel drawn", () -> pixel(50, (int) a.iHorizon - 5) == SKY
                && pixel(50, (int) a.iHorizon + 5) == GROUND && pixel(a.panelx + 90, a.panely + 90) == PANEL);
    }

    @Test
    public void modelAndMapFilesAreParsedAndAMissingOneLeavesAnEmptyScene() throws Exception {
        // The frame thread is held so that init_obj and init_map do not run while a frame is
        // reading the scene.
        hold();
        File file = folder.newFile("shape.txt");
        // The first line starts with "//", so it must not count as a vertex, which leaves 4; the
        // same file serves as both model and map.
        Files.write(file.toPath(), ("// v 9 9 9\nv 0 0 0\nv 100 0 0\nv 0 100 0\nv 0 0 100\n"
                + "f 3 200 100 50 0 1 2\nf 3 200 100 50 0 1 3\n").getBytes());
        a.m_modelName = a.m_mapName = file.toURI().toString();
        a.init_obj();
        a.init_map();
        assertEquals(4, count("m_vertexs"));
        assertEquals(1.0, a.px[1], 0);      // the model is in hundredths
        assertEquals(1.0, a.pz[3], 0);
        assertEquals(100.0, a.map_px[1], 0); // the map in whole units
        // face[1] keeps the line's numbers in order: count 3, colour 200 100 50, then vertex
        // indices 0 1 3.
        assertArrayEquals(new int[] {3, 200, 100, 50, 0, 1, 3}, Arrays.copyOf(a.face[1], 7));
        assertEquals(new Color(200, 100, 50), a.map_sc[0]); // square to the light: full colour
        assertEquals(new Color(100, 50, 25), a.map_sc[1]);  // a wall: half
        a.MoveAirplane();
        a.draw_map();  // draws far to near: each face once, the helicopter (-1) once
        // The entries are sorted because draw order depends on distance; three entries are the two
        // faces plus the helicopter.
        assertArrayEquals(new int[] {-1, 0, 1}, sorted(a.map_sn, 3));
        assertArrayEquals(new int[] {0, 1}, sorted(a.sn, 2));

        // This file does not exist, and the expected result is an empty scene rather than an
        // exception.
        a.m_modelName = a.m_mapName = "missing.txt";
        a.init_obj();
        a.init_map();
        assertEquals(0, count("m_vertexs") + count("m_facen") + count("ma_vertexs") + count("ma_facen"));
        // start() is needed because hold() stopped the thread; rising power then shows that frames
        // still run with nothing to draw.
        a.start();
        mouse(MouseEvent.MOUSE_PRESSED, a.panelcx, a.panelcy);
        waitFor("frames with an empty scene", () -> a.fEnginePower > 0.1);
    }

    @Test
    public void throttleRaisesThePowerAndLiftsOffReleaseLetsItFall() throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, a.panelcx, a.panelcy);
        waitFor("full power, climbing", () -> a.fEnginePower >= 1.0 && a.pPosition_fZ > 0.0);
        mouse(MouseEvent.MOUSE_RELEASED, a.panelcx, a.panelcy);
        double power = a.fEnginePower;
        // The power is read after the release, and the wait needs it to drop by more than 0.01,
        // not merely hold level.
        waitFor("power falling", () -> a.fEnginePower < power - 0.01);
    }

    @Test
    public void stickCarriesTheHelicopterSidewaysAndCentresOutsideTheSquare() throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, a.panelcx, a.panelcy);
        waitFor("airborne", () -> a.pPosition_fZ > 5.0);
        mouse(MouseEvent.MOUSE_RELEASED, a.panelcx, a.panelcy);
        double x = a.pPosition_fX;
        // A point 25 pixels right of the panel centre gives -0.5, so the sign is inverted.
        mouse(MouseEvent.MOUSE_MOVED, a.panelcx + 25, a.panelcy);
        assertEquals(-0.5, a.fStickXPos, 0);
        waitFor("moving right", () -> a.pPosition_fX > x + 1.0);
        // The point (10,10) lies outside the panel square, so the X axis returns to centre.
        mouse(MouseEvent.MOUSE_MOVED, 10, 10);
        assertEquals(0.0, a.fStickXPos, 0);
        mouse(MouseEvent.MOUSE_MOVED, a.panelcx + 25, a.panelcy - 25);
        assertEquals(-0.5, a.fStickYPos, 0);
        // Leaving the applet centres both axes.
        mouse(MouseEvent.MOUSE_EXITED, 0, 0);
        assertEquals(0.0, a.fStickXPos, 0);
        assertEquals(0.0, a.fStickYPos, 0);
    }

    @Test
    public void hardLandingCrashesAndIgnoresThrottleAndStick() throws Exception {
        crash();
        // This frame lets the crash frame finish before y is read.
        frames(1);
        double y = a.pPosition_fY;
        mouse(MouseEvent.MOUSE_MOVED, a.panelcx + 30, a.panelcy - 30);
        mouse(MouseEvent.MOUSE_PRESSED, a.panelcx + 30, a.panelcy - 30);
        frames(2);
        assertEquals(0.0, a.fEnginePower, 0);
        assertEquals(1.0, a.fStickXPos, 0);
        assertEquals(0.0, a.fStickYPos, 0);
        // This is the same height that the reset in the later test expects.
        assertEquals(-1.8, a.pPosition_fZ, 0);
        assertEquals(y, a.pPosition_fY, 0);  // speed zeroed
    }

    @Test
    public void cameraRowsSetTheEyeMode() throws Exception {
        // Rows are 20 pixels tall from panely, and the press lands mid-row, so row 2 is at
        // panely+50; the red dot is checked at panely+49.
        row(2);
        assertEquals(2, a.eye_mode);
        waitFor("following eye, red dot on row 2", () -> a.eye_fY < -1.0 && pixel(a.panelx + 10, a.panely + 49) == RED);
        row(1);
        assertEquals(1, a.eye_mode);
        row(0);
        assertEquals(0, a.eye_mode);
    }

    @Test
    public void smokeRowToggles() throws Exception {
        row(3);
        assertEquals(1, a.smoke_mode);
        waitFor("smoke trail, red dot on row 3", () -> a.smoke_on[1] == 1 && pixel(a.panelx + 10, a.panely + 69) == RED);
        row(3);
        assertEquals(0, a.smoke_mode);
    }

    @Test
    public void resetRowPutsTheHelicopterBackOnThePad() throws Exception {
        crash();
        row(4);
        assertFalse(a.bCrash);
        assertEquals(3.0, a.pPosition_fX, 0.1);
        assertEquals(-10.0, a.pPosition_fY, 0.1);
        assertEquals(-1.8, a.pPosition_fZ, 0);
        assertEquals(0.0, a.fEnginePower, 0);
        assertEquals(0.0, a.fStickXPos, 0);
    }

    @Test
    public void stopEndsTheFrameThreadAndStartRunsANewOne() throws Exception {
        // The thread is captured first because stop() clears a.runner, as the next assert shows.
        Thread old = a.runner;
        hold();
        assertNull(a.runner);
        assertFalse(old.isAlive());
        a.start();
        assertTrue(a.runner.isAlive());
        frames(1);
    }

    // stops the frame thread and waits for it to end, so that the flight state can be set
    void hold() throws InterruptedException {
        Thread runner = a.runner;
        a.stop();
        // The wait is at most 10 seconds; if the thread is still running after that, the writes
        // that follow race with it.
        runner.join(10000);
    }

    void crash() throws Exception {
        hold();
        a.pPosition_fZ = 20.0;  // falls from there, gliding forward
        // Forward speed is set so the helicopter lands moving, which makes the landing hard enough
        // to crash.
        a.vOldSpeedVector_fJ = 0.5;
        a.start();
        waitFor("crash", () -> a.bCrash);
    }

    void row(int row) {
        mouse(MouseEvent.MOUSE_PRESSED, a.panelx + 50, a.panely + row * 20 + 10);
        mouse(MouseEvent.MOUSE_RELEASED, a.panelx + 50, a.panely + row * 20 + 10);
    }

    void mouse(int id, int x, int y) {
        // The event goes straight to the applet as a button-1 single click with no modifiers, so
        // no real mouse or window focus is needed.
        a.dispatchEvent(new MouseEvent(a, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
    }

    // waits until the frame thread has cleared the screen n times
    void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            ((BufferedImage) a.offImage).setRGB(0, 0, MARK);
            waitFor("a frame", () -> pixel(0, 0) != MARK);
        }
    }

    static int[] sorted(int[] list, int length) {
        int[] copy = Arrays.copyOf(list, length);
        Arrays.sort(copy);
        return copy;
    }

    int pixel(int x, int y) {
        return ((BufferedImage) a.offImage).getRGB(x, y) & 0xffffff;
    }

    int count(String name) throws Exception {
        // getDeclaredField reaches private fields; getInt requires the field to be an int.
        Field field = jheri.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(a);
    }

    static long lines(String file, String start) throws Exception {
        // Lines are counted by prefix, so "// v" comment lines are not counted as vertices.
        return Files.lines(Paths.get("target/classes", file)).filter(l -> l.startsWith(start)).count();
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // The deadline is 20 seconds with polls every 10 ms, and the failure message names the
        // state being waited for.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
