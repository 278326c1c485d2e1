/*
 * Runs a small flight simulator applet: it loads an aircraft model and a terrain map as text files
 * of "v" vertex and "f" face records, then a worker thread repeatedly steps the flight physics,
 * projects every vertex to the screen and paints depth-sorted polygons into an off-screen image.
 * MoveAirplane fills the shared view, projection and gauge fields that draw_map, draw_obj,
 * draw_kage, draw_smoke and draw_panel read next, so it must run first in each frame. Mouse
 * handlers on the right-hand panel set the stick, throttle flag, camera mode, smoke toggle and
 * reset. init must finish before the loop starts drawing, which run enforces by polling
 * isInitialized.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.InputStream;
import java.io.StreamTokenizer;
import java.net.URL;
import java.util.Random;

public class jheri extends Applet implements Runnable {
    private int m_nAppX, m_nAppY;
    private int m_centerX, m_centerY;

    private final String PARAM_model_name = "para_model_name";
    private final String PARAM_map_name = "para_map_name";

    private final String PARAM_speed = "para_speed";
    private final String PARAM_engine = "para_engine";
    private final String PARAM_drag = "para_drag";
    private final String PARAM_lift = "para_lift";
    private final String PARAM_gravity = "para_gravity";
    private final String PARAM_roll = "para_roll";
    private final String PARAM_elevator = "para_eleveter";
    private final String PARAM_zoom = "para_zoom";
    private final String PARAM_lx = "para_light_x";
    private final String PARAM_ly = "para_light_y";
    private final String PARAM_lz = "para_light_z";

    String m_modelName;
    String m_mapName;

    private int m_mouseX = 0;
    private int m_mouseY = 0;
    private int m_mouseF = 0;

    private int m_sleepTime = 2;

    private Color m_bgColor = Color.black;

    private boolean isError = false;

    private boolean m_isPaintFinished;
    boolean isRunning;
    boolean isInitialized = false;

    Thread runner;
    Random rand = new Random();
    Graphics offg;
    Image offImage, backImage;

    /**
     * Capacity of the model arrays; init_obj later overwrites it with the number of vertices
     * actually loaded, so every per-frame loop visits only loaded entries.
     */
    private int m_vertexs = 5000;
    private int m_facen = 5000;
    private int m_faces = 20;
    /**
     * Model vertices in body coordinates: px runs along the wing vector, py along the fuselage
     * vector and pz along the up vector.
     */
    double[] px = new double[m_vertexs];
    double[] py = new double[m_vertexs];
    double[] pz = new double[m_vertexs];
    /**
     * View-space coordinates of each model vertex from the last TwistPoint; vz is the depth along
     * the viewing direction and is used for culling and sorting.
     */
    double[] vx = new double[m_vertexs];
    double[] vy = new double[m_vertexs];
    double[] vz = new double[m_vertexs];
    int[] ox = new int[m_vertexs];
    int[] oy = new int[m_vertexs];

    /**
     * Per-face draw order, average depth and shaded color, rebuilt by draw_obj every frame.
     */
    int[] sn = new int[m_facen];
    double[] sz = new double[m_facen];
    Color[] sc = new Color[m_facen];
    /**
     * Same projection as vx/vy/vz and ox/oy, but with each vertex's height fixed at -3.0 before
     * projecting; draw_kage fills these in dark gray.
     */
    double[] kag_vx = new double[m_vertexs];
    double[] kag_vy = new double[m_vertexs];
    double[] kag_vz = new double[m_vertexs];
    int[] kag_ox = new int[m_vertexs];
    int[] kag_oy = new int[m_vertexs];
    /**
     * Face row layout: [0] vertex count n, [1..3] base red, green and blue, [4..4+n-1] vertex
     * indices; rows hold 20 ints, so a face can list at most 16 vertices.
     */
    int[][] face = new int[m_facen][m_faces];

    /**
     * Ring of the last 50 airplane positions; slot 0 is newest and smoke_on records whether smoke
     * was enabled when each position was stored.
     */
    double[] smoke_px = new double[50];
    double[] smoke_py = new double[50];
    double[] smoke_pz = new double[50];
    double[] smoke_vx = new double[50];
    double[] smoke_vy = new double[50];
    double[] smoke_vz = new double[50];
    int[] smoke_ox = new int[50];
    int[] smoke_oy = new int[50];
    int[] smoke_on = new int[50];
    int smoke_mode = 0;

    private int ma_vertexs = 5000;
    private int ma_facen = 5000;
    private int ma_faces = 20;
    double[] map_px = new double[ma_vertexs];
    double[] map_py = new double[ma_vertexs];
    double[] map_pz = new double[ma_vertexs];
    double[] map_vx = new double[ma_vertexs];
    double[] map_vy = new double[ma_vertexs];
    double[] map_vz = new double[ma_vertexs];
    int[] map_ox = new int[ma_vertexs];
    int[] map_oy = new int[ma_vertexs];
    /**
     * Map faces use the same row layout as face; map_sc is computed once in init_map because
     * terrain and light do not move.
     */
    int[][] map_face = new int[ma_facen][ma_faces];
    int[] map_sn = new int[ma_facen];
    double[] map_sz = new double[ma_facen];
    Color[] map_sc = new Color[ma_facen];

    /**
     * Scratch polygon buffers shared by all fill routines; their length of 20 also bounds the
     * vertex count of a face.
     */
    int[] dx = new int[20];
    int[] dy = new int[20];

    int panelsw, panelsh, panelx, panely, panelx1, panely1, panelx2, panely2, panelcx, panelcy;
    /**
     * Needle offset table for the gauges, indexed by a value 0..99.
     */
    int[] panelmx = new int[100];
    int[] panelmy = new int[100];

    /**
     * Gauge readings, each clamped to 0..99 by MoveAirplane so they can index panelmx/panelmy.
     */
    int p_engin = 0;
    int p_speed = 0;
    int p_height = 0;
    int p_direction = 0;
    boolean bAftVisible = false;
    boolean bBottomVisible = false;
    boolean bCrash = false;
    boolean bGear_up = false;

    int eye_mode = 0; // 0: fixed eye 1: fixed eye, smoothed aim 2: following eye

    double PI = 3.1415926, PI2 = 3.1415926 * 2, PIPER2 = 3.1415926 / 2.0;
    /**
     * Drag coefficients that MoveAirplane switches between: Drag_air while airborne, Drag_wheel
     * while on the ground.
     */
    double Drag_air = 0.005, Drag_wheel = 1.0;
    double fEngineFactor = 0.01;	// engine power
    double fDrag = 0.005;	// drag coefficient
    double fLift = 0.002;	// lift coefficient
    double fGravity = 0.01;	// gravity
    double fRollFactor = 0.3;	// roll factor
    double fElevatorFactor = 0.1;	// elevator factor
    double fZoom = 800;	// zoom
    /**
     * Per-step gravity velocity change; init resets the K component from the fGravity parameter.
     */
    double vGravityVector_fI=0.0,vGravityVector_fJ=0.0,vGravityVector_fK=-fGravity;
    /**
     * Screen y of the horizon, below which draw_map fills the ground color.
     */
    double iHorizon;

    /**
     * Heading and tilt angles of the current view direction, set by CalcViewVectors.
     */
    double fAng1, fAng2;
    /**
     * Values restored by init_flight so that the crash multipliers in MoveAirplane do not carry
     * over into a new flight.
     */
    double fDragBackup=fDrag, fGravityBackup=fGravity, fZoomBackup=fZoom;

    double light_x = 0.0;
    double light_y = 0.0;
    double light_z = -1.0;
    /**
     * Light direction after rotation into view space, recomputed each frame for draw_obj shading.
     */
    double lx, ly, lz;

    /**
     * Camera position in world space; in eye modes 0 and 1 it stays where init_flight put it.
     */
    double eye_fX = 0.0;
    double eye_fY = 0.0;
    double eye_fZ = 0.0;

    /**
     * Aim point for eye mode 1, which trails the airplane instead of looking straight at it.
     */
    double eyePosition_fX = 0.0;
    double eyePosition_fY = 0.0;
    double eyePosition_fZ = 0.0;

    /**
     * Body frame of the airplane as three unit vectors, kept mutually perpendicular by
     * MoveAirplane's cross products.
     */
    double aFlyer_vFuselage_fI = 0.0;
    double aFlyer_vFuselage_fJ = 1.0;
    double aFlyer_vFuselage_fK = 0.0;
    double aFlyer_vWing_fI = 1.0;		//yoko mukai
    double aFlyer_vWing_fJ = 0.0;
    double aFlyer_vWing_fK = 0.0;
    double aFlyer_vUp_fI   = 0.0;		//ue mukai
    double aFlyer_vUp_fJ   = 0.0;
    double aFlyer_vUp_fK   = 1.0;

    double pPosition_fX    = +20.0;		// zahyo xx
    double pPosition_fY    = -20.0;		// zahyo yy
    double pPosition_fZ    =  -1.8;		// zahyo zz
    double pOldPosition_fX = pPosition_fX;
    double pOldPosition_fY = pPosition_fY;
    double pOldPosition_fZ = pPosition_fZ;

    /**
     * Velocity carried from one MoveAirplane step to the next.
     */
    double vOldSpeedVector_fI = 0.00;
    double vOldSpeedVector_fJ = 0.01;
    double vOldSpeedVector_fK = 0.00;

    double fEnginePower  = 0.00;		// 0.0 .. 1.0
    double fOldSpeed  = 0.00;

    /**
     * Stick deflection from mouseMove, roughly -1..1 on each axis.
     */
    double fStickXPos = 0.0;
    double fStickYPos = 0.0;

    /**
     * Orthonormal view basis: vView0 points right, vView1 up and vView2 along the viewing
     * direction.
     */
    double vView0_fI,vView0_fJ,vView0_fK;
    double vView1_fI,vView1_fJ,vView1_fK;
    double vView2_fI,vView2_fJ,vView2_fK;
    /**
     * Shared output registers: NormalVector writes vTmp, TwistPoint writes pTmp2 and
     * ProjectToPoint writes tmpX/tmpY, so each result must be read before the next call of the
     * same method.
     */
    double vTmp_fI,vTmp_fJ,vTmp_fK;
    double pTmp_fX,pTmp_fY,pTmp_fZ;
    double pTmp2_fX,pTmp2_fY,pTmp2_fZ;
    double tmpX,tmpY;

    /**
     * Returns the polar angle of (fI, fJ) by quadrant; for example (1,1) gives PI/4, (-1,-1) gives
     * atan(1)+PI = 5PI/4 and (1,-1) gives -PI/4+2PI = 7PI/4.
     */
    double Angle(double fI, double fJ) {
    	double fAngle;

    	// A zero fI would divide by zero in atan, so the vertical axis is handled directly as PI/2
    	// or 3PI/2.
    	if (fI == 0.0) {
    		if (fJ >= 0.0) fAngle = PIPER2;
	    	else fAngle = PI + PIPER2;
    	} else {
    		fAngle = Math.atan(fJ / fI);
    		// atan only returns -PI/2..PI/2, so points in the left half-plane are shifted by PI
    		// and negative angles in the fourth quadrant by 2PI.
    		if (fI < 0.0 && fJ < 0.0 || fAngle < 0.0 && fJ >= 0.0) fAngle = PI + fAngle;
    		else if (fAngle < 0.0) fAngle = PI2 + fAngle;
    	}
    	return fAngle;
    }

    // **********************************************************************
    //  C L I P

    //  Clip value into the range of +/- 1000.
    // **********************************************************************

    double CLIP(double fEdge) {
    	double fResult;
    	// Bounds projected coordinates before they are cast to int; a point at depth zero projects
    	// to infinity and comes out as exactly 1000.
    	if (fEdge < -1000.0) fResult = -1000.0;
     	else if (fEdge > 1000.0) fResult = 1000.0;
     	else fResult = fEdge;
	    return fResult;
    }

    // **********************************************************************
    //  EYE VIEW VECTORS

    //  Builds the view basis vectors for looking along (fViewX, fViewY, fViewZ).
    // **********************************************************************

    void CalcViewVectors(double fViewX, double fViewY, double fViewZ) {
    	double fTmp;
    	// A zero x component is replaced by 1e-06 before the heading angle is taken.
    	if (fViewX == 0.0) fViewX = 1e-06;
    	// Example: looking along (0,1,0) gives fAng1 near 0 and fAng2 = PI/2, which yields vView2
    	// = (0,1,0), vView0 = (1,0,0) and vView1 = (0,0,1).
    	fAng1 = Angle(fViewY, -fViewX);
    	fTmp = Math.sqrt(fViewX * fViewX + fViewY * fViewY);
    	fAng2 = Angle(-fViewZ, fTmp);

    	// vView2 and vView1 are first built in the vertical plane from the tilt, then rotated
    	// about z by the heading in the following lines.
    	vView2_fK = -Math.cos(fAng2);
    	vView2_fJ = Math.sin(fAng2);
    	vView1_fJ = -vView2_fK;
    	vView1_fK = vView2_fJ;
    	vView2_fI = -Math.sin(fAng1) * vView2_fJ;
    	vView2_fJ = Math.cos(fAng1) * vView2_fJ;
    	vView1_fI = -Math.sin(fAng1) * vView1_fJ;
    	vView1_fJ = Math.cos(fAng1) * vView1_fJ;
    	vView0_fI = Math.cos(fAng1);
    	vView0_fJ = Math.sin(fAng1);
    	vView0_fK = 0.0;
    }

    // **********************************************************************
    //  M O V E   A I R P L A N E
    // **********************************************************************
    void MoveAirplane() {
    	// Advances the airplane one frame, then reprojects the horizon, model, flattened model,
    	// smoke and map into the shared screen arrays and updates the gauge values.
    	double fLength;
   		double vSpeedVector_fI, vSpeedVector_fJ, vSpeedVector_fK;

    	// *** thrust ***
    	double vAdd_fI = fEnginePower * fEngineFactor * aFlyer_vUp_fI;
    	double vAdd_fJ = fEnginePower * fEngineFactor * aFlyer_vUp_fJ;
    	double vAdd_fK = fEnginePower * fEngineFactor * aFlyer_vUp_fK;

    	// *** drag ***
    	fOldSpeed = VectorLength(vOldSpeedVector_fI, vOldSpeedVector_fJ, vOldSpeedVector_fK);
    	// Drag is the velocity scaled by speed times fDrag, so it grows with the square of speed;
    	// e.g. speed 0.5 with fDrag 0.005 removes 0.00125 of the velocity vector.
    	double vDragVector_fI = -vOldSpeedVector_fI * (fOldSpeed * fDrag);
    	double vDragVector_fJ = -vOldSpeedVector_fJ * (fOldSpeed * fDrag);
    	double vDragVector_fK = -vOldSpeedVector_fK * (fOldSpeed * fDrag);

    	//  Integrate equations of motion
    	vSpeedVector_fI = vOldSpeedVector_fI + vAdd_fI + vDragVector_fI + vGravityVector_fI;
    	// Thrust acts along the up vector of the body frame, not the fuselage vector.
    	vSpeedVector_fJ = vOldSpeedVector_fJ + vAdd_fJ + vDragVector_fJ + vGravityVector_fJ;
    	vSpeedVector_fK = vOldSpeedVector_fK + vAdd_fK + vDragVector_fK + vGravityVector_fK;

		offg.drawString("vSpeedVector_fI" + vSpeedVector_fI ,10,10);
		offg.drawString("vSpeedVector_fJ" + vSpeedVector_fJ ,10,10+10);
		offg.drawString("vSpeedVector_fK" + vSpeedVector_fK ,10,10+20);

    	// Position integrates velocity directly, one unit of time per frame.
    	pPosition_fX += vSpeedVector_fI;
    	pPosition_fY += vSpeedVector_fJ;
    	pPosition_fZ += vSpeedVector_fK;

    	// -1.8 is the ground level; the airplane is clamped there and marked as having its gear
    	// down.
    	if (pPosition_fZ < -1.8) {
    		pPosition_fZ = -1.8;
    		bGear_up = false;
    		// Touching down faster than 0.3 downward counts as a crash: drag and gravity are
    		// multiplied by 30, the stick is locked and the engine cut until init_flight restores
    		// the backups.
    		if (vSpeedVector_fK < -0.3 && !bCrash) {
    			fDrag *= 30.0;
    			fGravity *= 30.0;
    			fStickYPos = 0.0;
    			fStickXPos = 1.0;
    			fEnginePower = 0.0;
    			bCrash = true;
    			vSpeedVector_fK = vSpeedVector_fJ = vSpeedVector_fI = 0.0;
    		} else {
    			// A normal landing or taxi zeroes only vertical speed; the wheel drag set here
    			// takes effect on the next step because drag for this step was already computed.
    			vSpeedVector_fK = 0.0;
    			fDrag = Drag_wheel;
	    	}
    	} else {
    		fDrag = Drag_air;
    		bGear_up = true;
    	}

    	// *** performed according to the deflection of the stick
    	double fElevator = fEnginePower * fStickYPos * fElevatorFactor;
    	// The fuselage is pulled toward the up vector by the elevator amount and toward the
    	// horizontal velocity, so the nose follows the direction of travel.
    	vTmp_fI = aFlyer_vFuselage_fI + aFlyer_vUp_fI * fElevator + vSpeedVector_fI;
    	vTmp_fJ = aFlyer_vFuselage_fJ + aFlyer_vUp_fJ * fElevator + vSpeedVector_fJ;
    	vTmp_fK = aFlyer_vFuselage_fK + aFlyer_vUp_fK * fElevator;

    	fLength = VectorLength(vTmp_fI, vTmp_fJ, vTmp_fK);
    	aFlyer_vFuselage_fI = vTmp_fI / fLength;
    	aFlyer_vFuselage_fJ = vTmp_fJ / fLength;
    	aFlyer_vFuselage_fK = vTmp_fK / fLength;
    	// Wing = fuselage x up; for fuselage (0,1,0) and up (0,0,1) this gives (1,0,0), the
    	// starting wing vector.
    	NormalVector(aFlyer_vFuselage_fI, aFlyer_vFuselage_fJ, aFlyer_vFuselage_fK, aFlyer_vUp_fI, aFlyer_vUp_fJ, aFlyer_vUp_fK);
    	fLength = VectorLength(vTmp_fI, vTmp_fJ, vTmp_fK);
    	aFlyer_vWing_fI = vTmp_fI / fLength;
    	aFlyer_vWing_fJ = vTmp_fJ / fLength;
    	aFlyer_vWing_fK = vTmp_fK / fLength;

    	// Roll scales with engine power, so the stick has no effect with the engine off.
    	double fRoll = fEnginePower * fStickXPos * fRollFactor;
    	vTmp_fI = aFlyer_vWing_fI + aFlyer_vUp_fI * fRoll;
    	vTmp_fJ = aFlyer_vWing_fJ + aFlyer_vUp_fJ * fRoll;
    	vTmp_fK = aFlyer_vWing_fK + aFlyer_vUp_fK * fRoll;
    	fLength = VectorLength(vTmp_fI, vTmp_fJ, vTmp_fK);
    	aFlyer_vWing_fI = vTmp_fI / fLength;
    	aFlyer_vWing_fJ = vTmp_fJ / fLength;
    	aFlyer_vWing_fK = vTmp_fK / fLength;
    	// Up is rebuilt as wing x fuselage, restoring a right-handed perpendicular frame after the
    	// roll tilt.
    	NormalVector(aFlyer_vWing_fI, aFlyer_vWing_fJ, aFlyer_vWing_fK, aFlyer_vFuselage_fI, aFlyer_vFuselage_fJ, aFlyer_vFuselage_fK);
    	fLength = VectorLength(vTmp_fI, vTmp_fJ, vTmp_fK);
    	aFlyer_vUp_fI = vTmp_fI / fLength;
    	aFlyer_vUp_fJ = vTmp_fJ / fLength;
    	aFlyer_vUp_fK = vTmp_fK / fLength;

    	vOldSpeedVector_fI = vSpeedVector_fI;
    	vOldSpeedVector_fJ = vSpeedVector_fJ;
    	vOldSpeedVector_fK = vSpeedVector_fK;

		// Mode 1 moves the aim point one fifth of the remaining distance per frame; mode 2 moves
		// the camera itself one twentieth of the distance, then aims at the airplane.
		switch (eye_mode) {
			case 0:	CalcViewVectors(pPosition_fX - eye_fX,pPosition_fY - eye_fY,pPosition_fZ - eye_fZ);break;
			case 1:	eyePosition_fX += ((pPosition_fX - eyePosition_fX)/5);	eyePosition_fY += ((pPosition_fY - eyePosition_fY)/5);	eyePosition_fZ += ((pPosition_fZ - eyePosition_fZ)/5);
	    			CalcViewVectors(eyePosition_fX-eye_fX,eyePosition_fY-eye_fY,eyePosition_fZ-eye_fZ);break;
			case 2:	eye_fX += ((pPosition_fX - eye_fX)/20);	eye_fY += ((pPosition_fY - eye_fY)/20);	eye_fZ += ((pPosition_fZ - eye_fZ)/20);
	    			CalcViewVectors(pPosition_fX - eye_fX,pPosition_fY - eye_fY,pPosition_fZ - eye_fZ);break;
		}

    	// A far point 20000 units out along the larger horizontal axis, at height -3, is projected
    	// and its screen y is used as the horizon line.
    	if (Math.abs(pPosition_fX) > Math.abs(pPosition_fY)) {
    		pTmp_fX = 20000.0;
    		pTmp_fY = 1.0;
    		pTmp_fZ = -3.0;
    	} else {
    		pTmp_fX = 1.0;
    		pTmp_fY = 20000.0;
    		pTmp_fZ = -3.0;
    	}
    	TwistPoint(pTmp_fX, pTmp_fY, pTmp_fZ);
    	ProjectToPoint(pTmp2_fX, pTmp2_fY, pTmp2_fZ);
   		iHorizon = tmpY;

    	// Each model vertex is mapped from body coordinates into the world through the body frame,
    	// shifted by the airplane position minus the camera, then projected.
    	for (int i = 0; i < m_vertexs; i++) {
    		TwistPoint(pPosition_fX + (px[i] * aFlyer_vWing_fI + py[i] * aFlyer_vFuselage_fI + pz[i] * aFlyer_vUp_fI) - eye_fX, pPosition_fY + (px[i] * aFlyer_vWing_fJ + py[i] * aFlyer_vFuselage_fJ + pz[i] * aFlyer_vUp_fJ) - eye_fY, pPosition_fZ + (px[i] * aFlyer_vWing_fK + py[i] * aFlyer_vFuselage_fK + pz[i] * aFlyer_vUp_fK) - eye_fZ);
    		ProjectToPoint(pTmp2_fX, pTmp2_fY, pTmp2_fZ);
    		ox[i] = (int)tmpX;
    		oy[i] = (int)tmpY;
    		vx[i] = pTmp2_fX;
    		vy[i] = pTmp2_fY;
    		vz[i] = pTmp2_fZ;

	    	// The second projection reuses the same x and y but fixes the height at -3.0,
	    	// producing the flattened outline drawn by draw_kage.
	    	TwistPoint(pPosition_fX + (px[i] * aFlyer_vWing_fI + py[i] * aFlyer_vFuselage_fI + pz[i] * aFlyer_vUp_fI) - eye_fX, pPosition_fY + (px[i] * aFlyer_vWing_fJ + py[i] * aFlyer_vFuselage_fJ + pz[i] * aFlyer_vUp_fJ) - eye_fY, -3.0 - eye_fZ);
	    	ProjectToPoint(pTmp2_fX, pTmp2_fY, pTmp2_fZ);
	    	kag_ox[i] = (int)tmpX;
	    	kag_oy[i] = (int)tmpY;
	    	kag_vx[i] = pTmp2_fX;
	    	kag_vy[i] = pTmp2_fY;
    		kag_vz[i] = pTmp2_fZ;
    	}

    	// Shifts the trail back one slot per frame and projects slots 1..49; slot 0 is overwritten
    	// with the current position below.
    	for (int i = 49; i > 0; i--) {
    		smoke_px[i] = smoke_px[i - 1];
    		smoke_py[i] = smoke_py[i - 1];
    		smoke_pz[i] = smoke_pz[i - 1];
    		smoke_on[i] = smoke_on[i - 1];
    		TwistPoint(smoke_px[i] - eye_fX, smoke_py[i] - eye_fY, smoke_pz[i] - eye_fZ);
    		ProjectToPoint(pTmp2_fX, pTmp2_fY, pTmp2_fZ);
    		smoke_ox[i] = (int)tmpX;
    		smoke_oy[i] = (int)tmpY;
    		smoke_vx[i] = pTmp2_fX;
    		smoke_vy[i] = pTmp2_fY;
    		smoke_vz[i] = pTmp2_fZ;
    	}
    	smoke_px[0] = pPosition_fX;
    	smoke_py[0] = pPosition_fY;
    	smoke_pz[0] = pPosition_fZ;
    	smoke_on[0] = smoke_mode;
    	for (int i = 0; i< ma_vertexs;i++) {
    		TwistPoint(map_px[i] - eye_fX, map_py[i] - eye_fY, map_pz[i] - eye_fZ);
    		ProjectToPoint(pTmp2_fX, pTmp2_fY, pTmp2_fZ);
    		map_ox[i] = (int)tmpX;
    		map_oy[i] = (int)tmpY;
    		map_vx[i] = pTmp2_fX;
    		map_vy[i] = pTmp2_fY;
    		map_vz[i] = pTmp2_fZ;
    	}
    	// The light is passed without a camera offset, so only its direction is rotated into view
    	// space.
    	TwistPoint(light_x,light_y,light_z);
    	lx = pTmp2_fX;
    	ly = pTmp2_fY;
    	lz = pTmp2_fZ;

    	// Gauge examples: engine 0.5 gives 50, speed 0.5 gives 20, height 30 gives 10 and a
    	// heading of PI gives 50.
    	p_engin=(int)(fEnginePower*100.0);
    	if (p_engin < 0) p_engin = 0;
    	if (p_engin > 99) p_engin = 99;
    	p_speed=(int)(VectorLength(vSpeedVector_fI,vSpeedVector_fJ,vSpeedVector_fK)*40.0);
    	if (p_speed < 0) p_speed = 0;
    	if (p_speed > 99) p_speed = 99;
    	p_height=(int)(pPosition_fZ/3.0);
    	if (p_height < 0) p_height = 0;
    	if (p_height > 99) p_height = 99;
    	p_direction=(int)(Angle(pPosition_fX-eye_fX,pPosition_fY-eye_fY)*180.0/3.141592653/360.0*100.0);
    	if (p_direction < 0) p_direction = 0;
    	if (p_direction  > 99) p_direction = 99;
    }

    /**
     * The cross product is not normalized; callers divide by VectorLength themselves.
     */
    void NormalVector(double fAX, double fAY, double fAZ, double fBX, double fBY, double fBZ) {
    	// cross product A x B into vTmp
    	vTmp_fI=fAY*fBZ-fAZ*fBY;
    	vTmp_fJ=fAZ*fBX-fAX*fBZ;
    	vTmp_fK=fAX*fBY-fAY*fBX;
    }

    void ProjectToPoint(double fPosX, double fPosY, double fPosZ) {
        // Perspective divide: screen offset = coordinate * fZoom / depth; with fZoom 800 a view
        // point (1, 0.5, 10) lands 80 px right of and 40 px above the center.
        double fPlaneDistanceEtc=fPosZ/fZoom;
        tmpX=CLIP(m_centerX+fPosX/fPlaneDistanceEtc);
        tmpY=CLIP(m_centerY-fPosY/fPlaneDistanceEtc);
    }

    /**
     * Expresses a world-space vector as coefficients of vView0, vView1 and vView2, so pTmp2_fZ is
     * the depth along the viewing direction.
     */
    void TwistPoint(double fPosX, double fPosY, double fPosZ) {
        // solves the view basis system for the point (Cramer's rule)

  		double fDet;

        // With an orthonormal basis this determinant is 1 or -1; it is still divided out in each
        // component.
        fDet =
 			((vView1_fJ * vView2_fK - vView2_fJ * vView1_fK) * vView0_fI) -
            ((vView0_fJ * vView2_fK - vView2_fJ * vView0_fK) * vView1_fI) +
            ((vView0_fJ * vView1_fK - vView1_fJ * vView0_fK) * vView2_fI);

        pTmp2_fX = (((vView1_fJ * vView2_fK - vView2_fJ * vView1_fK) * fPosX) -
            ((fPosY * vView2_fK - vView2_fJ * fPosZ) * vView1_fI) +
            ((fPosY * vView1_fK - vView1_fJ * fPosZ) * vView2_fI)) / fDet;

        pTmp2_fY = ((fPosY * vView2_fK - vView2_fJ * fPosZ) * vView0_fI -
            ((vView0_fJ * vView2_fK - vView2_fJ * vView0_fK) * fPosX) +
            ((vView0_fJ * fPosZ - fPosY * vView0_fK) * vView2_fI)) / fDet;

        pTmp2_fZ = ((vView1_fJ * fPosZ - fPosY * vView1_fK) * vView0_fI -
            ((vView0_fJ * fPosZ - fPosY * vView0_fK) * vView1_fI) +
            ((vView0_fJ * vView1_fK - vView1_fJ * vView0_fK) * fPosX)) / fDet;
    }

    double VectorLength(double fVI, double fVJ, double fVK) {
    	return Math.sqrt(fVI * fVI + fVJ * fVJ + fVK * fVK);
    }

    /**
     * Fills each model face with the flattened projection in dark gray, skipping any face with a
     * vertex at depth 1.0 or less.
     */
    void draw_kage() {
    	offg.setColor(Color.darkGray);
        for (int i=0; i < m_facen; i++) {
        	boolean f = false;
           	for (int j=0; j < face[i][0]; j++) {
				dx[j] = kag_ox[face[i][j + 4]];
				dy[j] = kag_oy[face[i][j + 4]];
       			if (kag_vz[face[i][j + 4]] <= 1.0) f = true;
            }
       		if (f != true) {
				offg.fillPolygon(dx, dy, face[i][0]);
			}
		}
    }

    /**
     * Paints the ground below the horizon, then draws map faces from far to near, inserting the
     * airplane at the depth of its first vertex.
     */
    void draw_map() {
    	offg.setColor(new Color(170, 146, 94));
    	// The ground rectangle starts at iHorizon and runs to the bottom of the applet.
    	offg.fillRect(0, (int)iHorizon, m_nAppX, m_nAppY - (int)iHorizon);

        for (int i=0; i<ma_facen; i++) {
    		map_sn[i] = i;
    		map_sz[i] = 0.0;
           	for (int j = 0; j < map_face[i][0]; j++) {
    			map_sz[i] += map_vz[map_face[i][j + 4]];
            }
    		// Face depth is the plain average of its vertices' view depths.
    		map_sz[i] /= map_face[i][0];
    	}

    	// extra entry marking where the airplane is drawn
    	map_sz[ma_facen] = vz[0];
    	// Index -1 is the marker for the airplane slot, so terrain nearer than the airplane is
    	// drawn over it.
    	map_sn[ma_facen] = -1;

    	// bubble sort by depth, far first
   		int iStart = ma_facen;
   		// Bubble sort into descending depth; the next pass stops at the last swap position, and a
   		// pass whose last swap is at 0 ends the loop, e.g. depths 2,5,1 become 5,2,1 after one
   		// pass.
   		do {
        	int j = 0;
           	for (int i = 0; i <= iStart - 1; i++) {
				if (map_sz[i] < map_sz[i + 1]) {
					double fTemp = map_sz[i];
					map_sz[i] = map_sz[i + 1];
					map_sz[i + 1] = fTemp;
    				int iTemp = map_sn[i];
    				map_sn[i] = map_sn[i + 1];
    				map_sn[i + 1] = iTemp;
    				j = i;
                }
            }
    		iStart = j;
    	} while (iStart != 0);

    	// Loops over ma_facen + 1 entries to include the airplane marker.
    	for (int n=0; n < ma_facen + 1; n++) {
    		int i = map_sn[n];
    		if (i >= 0) {
	    		boolean f = false;
				for (int j = 0; j < map_face[i][0]; j++) {
					dx[j] = map_ox[map_face[i][j + 4]];
					dy[j] = map_oy[map_face[i][j + 4]];
					// A face with any vertex behind the camera is skipped rather than clipped.
					if (map_vz[map_face[i][j + 4]] < 0.0) f = true;
				}
				if (f != true) {
					offg.setColor(map_sc[i]);
					offg.fillPolygon(dx, dy, map_face[i][0]);
				}
    		} else {
    	    	// Flattened model, smoke and model are drawn together at the marker position in
    	    	// that order, so the model covers the other two.
    	    	draw_kage();
    	    	draw_smoke();
    	    	draw_obj();
    		}
    	}
    }

    /**
     * Shades every model face against the view-space light, sorts the faces by depth and paints
     * them far to near.
     */
    void draw_obj() {
	    double vecA_fU, vecA_fV, vecA_fW, vecB_fU, vecB_fV, vecB_fW;
	    double vecAX, vecAY, vecAZ, vecLength, vecAtemp;

        for (int i=0; i<m_facen; i++) {
    		// The normal comes from the first three vertices of the face, slots 4, 5 and 6 of the
    		// row.
    		vecA_fU = vx[face[i][5]] - vx[face[i][4]];
    		vecA_fV = vy[face[i][5]] - vy[face[i][4]];
    		vecA_fW = vz[face[i][5]] - vz[face[i][4]];
    		vecB_fU = vx[face[i][6]] - vx[face[i][5]];
    		vecB_fV = vy[face[i][6]] - vy[face[i][5]];
    		vecB_fW = vz[face[i][6]] - vz[face[i][5]];
            vecAX = vecA_fV * vecB_fW - vecA_fW * vecB_fV;
            vecAY = vecA_fW * vecB_fU - vecA_fU * vecB_fW;
            vecAZ = vecA_fU * vecB_fV - vecA_fV * vecB_fU;
            vecLength = Math.sqrt(vecAX * vecAX + vecAY * vecAY + vecAZ * vecAZ);
            vecAX /= vecLength;
            vecAY /= vecLength;
            vecAZ /= vecLength;
            // The normal is flipped to point away from the viewer so both sides of a face shade
            // the same way.
            if (vecAZ < 0.0) {
            	vecAX = -vecAX;
            	vecAY = -vecAY;
            	vecAZ = -vecAZ;
            }
            vecAtemp = vecAX * lx + vecAY * ly + vecAZ * lz;
            // shade between half and full brightness
            if (vecAtemp < 0.5) vecAtemp = 0.5;
            if (vecAtemp >= 1.0) vecAtemp = 1.0;
			// Brightness scales the base color; a dot product of 0.8 turns (200,100,50) into
			// (160,80,40).
			int iRed	= (int)(vecAtemp * face[i][1]);
			int iGreen	= (int)(vecAtemp * face[i][2]);
			int iBlue	= (int)(vecAtemp * face[i][3]);
			sc[i] = new Color(iRed, iGreen, iBlue);
		    sn[i] = i;

    		sz[i] = 0.0;
           	for (int j=0; j < face[i][0]; j++) {
    			sz[i] += vz[face[i][j + 4]];
            }
    		sz[i] /= face[i][0];
    	}

    	// Same shrinking bubble sort as draw_map, far faces first.
    	int iStart = m_facen - 1;
    	do {
        	int j = 0;
           	for (int i = 0; i <= iStart - 1; i++) {
				if (sz[i] < sz[i + 1]) {
					double fTemp = sz[i];
					sz[i] = sz[i + 1];
					sz[i + 1] = fTemp;
    				int iTemp = sn[i];
    				sn[i] = sn[i + 1];
    				sn[i + 1] = iTemp;
    				j = i;
                }
            }
    		iStart = j;
    	} while (iStart != 0);

        for (int n=0; n<m_facen; n++) {
    		int i = sn[n];
    		boolean f = false;
           	for (int j=0; j < face[i][0]; j++) {
    			dx[j] = ox[face[i][j + 4]];
    			dy[j] = oy[face[i][j + 4]];
    			// Faces with a vertex behind the camera are left out.
    			if (vz[face[i][j + 4]] < 0.0) f = true;
            }

    		if (f != true) {
	    		offg.setColor(sc[i]);
    	   		offg.fillPolygon(dx, dy, face[i][0]);
    		}
     	}
    }

    /**
     * Draws the control panel image at the lower right, the stick crosshair, the caption and the
     * four gauge needles.
     */
    void draw_panel() {
    	offg.drawImage(backImage, panelx, panely, this);

        offg.setColor(Color.white);
        offg.drawLine(m_mouseX,panely1,m_mouseX,panely2);
        offg.drawLine(panelx1,m_mouseY,panelx2,m_mouseY);

        offg.drawString("Java HERI by Taro Example < http://heri.example/ >", 10, m_nAppY - 10);

        // Needles start at fixed centers on the panel image and end at the lookup offset for each
        // 0..99 reading.
        offg.drawLine(panelx + 25, panely + 125, panelx + 25 + panelmx[p_engin], panely + 125 + panelmy[p_engin]);
        offg.drawLine(panelx + 75, panely + 125, panelx + 75 + panelmx[p_speed], panely + 125 + panelmy[p_speed]);
        offg.drawLine(panelx + 25, panely + 175, panelx + 25 + panelmx[p_height], panely + 175 + panelmy[p_height]);
        offg.drawLine(panelx + 75, panely + 175, panelx + 75 + panelmx[p_direction], panely + 175 + panelmy[p_direction]);
        offg.setColor(Color.red);
        // The red dot marks the active eye mode row, 20 px per row, and the smoke row when smoke
        // is on.
        offg.fillOval(panelx + 7, panely + eye_mode * 20 + 6, 6, 6);
        if (smoke_mode == 1) offg.fillOval(panelx + 7, panely + 60 + 6, 6, 6);
    }

    void draw_smoke() {
        offg.setColor(Color.white);
       	for (int i=0; i < 50; i++) {
    		// Only trail points in front of the camera that were recorded with smoke on are drawn.
    		if (smoke_vz[i] > 1.0 && smoke_on[i]==1)
   	    		offg.fillOval(smoke_ox[i],smoke_oy[i],6,6);
    	}
    }

    // **********************************************************************
    //  I N I T
    // **********************************************************************
    public void init() {
    	// init_parameter
    	String para_value=getParameter(PARAM_model_name);
    	// Absent parameters keep the field defaults.
    	if (para_value != null) m_modelName = para_value;
    	para_value=getParameter(PARAM_map_name);
    	if (para_value != null) m_mapName = para_value;

    	para_value = getParameter(PARAM_speed);
    	if (para_value != null) m_sleepTime = Integer.parseInt(para_value);
    	para_value = getParameter(PARAM_engine);
    	// Physics parameters are integers in thousandths, so para_drag=5 becomes 0.005; zoom and
    	// light components are used as plain integers.
    	if (para_value != null) fEngineFactor = Integer.parseInt(para_value) / 1000.0d;
    	para_value = getParameter(PARAM_drag);
    	if (para_value != null) fDrag = Integer.parseInt(para_value) / 1000.0d;
    	para_value = getParameter(PARAM_lift);
    	if (para_value != null) fLift = Integer.parseInt(para_value) / 1000.0d;
    	para_value = getParameter(PARAM_gravity);
    	if (para_value != null) fGravity = Integer.parseInt(para_value) / 1000.0d;
    	para_value = getParameter(PARAM_roll);
    	if (para_value != null) fRollFactor = Integer.parseInt(para_value) / 1000.0d;
    	para_value = getParameter(PARAM_elevator);
    	if (para_value != null) fElevatorFactor = Integer.parseInt(para_value) / 1000.0d;
    	para_value = getParameter(PARAM_zoom);
    	if (para_value != null) fZoom = Integer.parseInt(para_value);

    	para_value = getParameter(PARAM_lx);
    	if (para_value != null) light_x = Integer.parseInt(para_value);
    	para_value = getParameter(PARAM_ly);
    	if (para_value != null) light_y = Integer.parseInt(para_value);
    	para_value = getParameter(PARAM_lz);
    	if (para_value != null) light_z = Integer.parseInt(para_value);

	// Backups are taken after parameter parsing so init_flight restores the configured values.
	fDragBackup = fDrag;
	fGravityBackup = fGravity;
	fZoomBackup = fZoom;
    	vGravityVector_fK = -fGravity;

    	setBackground(m_bgColor);
        // Screen center is half the applet size and anchors every projection.
        m_nAppX = size().width;
        m_nAppY = size().height;
    	m_centerX = m_nAppX / 2;
    	m_centerY = m_nAppY / 2;
        resize(m_nAppX, m_nAppY);

    	// All frame drawing goes to this off-screen image; paint only copies it to the screen.
    	offImage=createImage(m_nAppX, m_nAppY);
    	offg=offImage.getGraphics();

        backImage=getImage(getDocumentBase(), "panel.gif");
        // Blocks until panel.gif is loaded so draw_panel never draws a partial image.
        MediaTracker mt = new MediaTracker(this);		// wait for the panel image
        mt.addImage(backImage,0);
        try {
            mt.waitForID(0);
        } catch (InterruptedException ex) {
                ex.printStackTrace();
        }

        // Normalizes the light, e.g. (3,0,-4) becomes (0.6,0,-0.8), so the shading dot products
        // stay within -1..1.
        double lLength = VectorLength(light_x, light_y, light_z);
        light_x /= lLength;
        light_y /= lLength;
        light_z /= lLength;

    	// panel init
    	panelsw = 100;
    	// The panel is 100 x 300 px at the lower-right corner; its bottom 100 x 100 square is the
    	// stick area with center panelcx, panelcy.
    	panelsh = 300;

    	panelx = m_nAppX - panelsw;
    	panely = m_nAppY - panelsh;
    	panelx1 = panelx;
    	panely1 = panely + 200;
    	panelx2 = panelx1 + 100;
    	panely2 = panely1 + 100;
    	panelcx = panelx1 + 50;
    	panelcy = panely1 + 50;
    	// 3.6 degrees per step covers a full turn in 100 steps; y is negated so 0 points up, e.g.
    	// i=25 gives (20, 0), pointing right.
    	for (int i=0; i<100; i++) {
    		double d = i * 3.6 * 3.14159 / 180.0;
    		panelmx[i] = (int)(Math.sin(d) * 20.0);
    		panelmy[i] = -(int)(Math.cos(d) * 20.0);
    	}

    	// init_flight depends on the panel fields above for centering the mouse, so it runs after
    	// them.
    	init_obj();
    	init_map();
    	init_flight();

    	// Setting the flag releases the waiting loop in run.
    	isInitialized = true;
    	start();
    }

    /**
     * Resets the airplane to a level, stationary start on the ground and restores the parameters
     * that a crash multiplies.
     */
    void init_flight() {
    	aFlyer_vFuselage_fI = 0.0;
    	aFlyer_vFuselage_fJ = 1.0;
    	aFlyer_vFuselage_fK = 0.0;
    	aFlyer_vWing_fI = 1.0;
    	aFlyer_vWing_fJ = 0.0;
    	aFlyer_vWing_fK = 0.0;
    	aFlyer_vUp_fI = 0.0;
    	aFlyer_vUp_fJ = 0.0;
    	aFlyer_vUp_fK = 1.0;

    	pPosition_fX = 3.0;
    	pPosition_fY = -10.0;
    	pPosition_fZ = -1.8;
    	pOldPosition_fX = pPosition_fX;
    	pOldPosition_fY = pPosition_fY;
    	pOldPosition_fZ = pPosition_fZ;
    	vOldSpeedVector_fI = 0.00;
    	vOldSpeedVector_fJ = 0.01;
    	vOldSpeedVector_fK = 0.00;
    	fEnginePower = 0.00;
    	// Undoes the factor-30 drag and gravity from a crash.
    	fDrag = fDragBackup;
 		fGravity = fGravityBackup;
 		fZoom = fZoomBackup;

    	// for stick
    	fStickXPos = 0.0;
    	fStickYPos = 0.0;
    	bCrash = false;

    	// for mouse
    	m_mouseX = panelcx;
    	// The stick crosshair starts at the center of the stick square.
    	m_mouseY = panelcy;
    	m_mouseF = 0;

    	// for eyemode
    	eye_fX = 0.0;
    	eye_fY = 0.0;
    	eye_fZ = 0.0;
    }

// **********************************************************************
//	I N I T   M A P

//	Input own map.
// **********************************************************************

	synchronized void init_map() {
		// Counters start at -1 so the first record lands in slot 0 and count + 1 gives the number
		// read.
		int por = -1;
		int fac = -1;
    	StreamTokenizer st;
    	InputStream is = null;
		try {
			is = new URL(getDocumentBase(), m_mapName).openStream();
			// StreamTokenizer parses numbers as doubles, so vertex coordinates may have fractions
			// while face entries are cast to int.
			st = new StreamTokenizer(is);
			// Only word tokens start records; stray numbers and other words are skipped.
			while (st.nextToken() != StreamTokenizer.TT_EOF) {
				if (st.ttype == StreamTokenizer.TT_WORD) {
					if (st.sval.equals("v")) {
						por++;
						st.nextToken();
						map_px[por] = st.nval;
						st.nextToken();
						map_py[por] = st.nval;
						st.nextToken();
						map_pz[por] = st.nval;
				 	} else if (st.sval.equals("f")) {
						// A face record is "f n r g b" followed by n vertex indices, read as n + 3
						// numbers after the count.
						fac++;
						st.nextToken();
						map_face[fac][0] = (int)st.nval;
							for (int i = 0; i < map_face[fac][0] + 3; i++) {
						st.nextToken();
							map_face[fac][i + 1] = (int)st.nval;
						}
					}
				}
			}
		} catch (Exception ex) {
			// On a read failure the counts below reflect whatever records were parsed before it.
			ex.printStackTrace();
		} finally {
			try {
				if (is != null) is.close();
			} catch (Exception ex) {
			}
		}
    		// The loaded counts replace the array capacities, limiting later loops to real data.
    		ma_vertexs = por + 1;
    		ma_facen = fac + 1;
        for (int i = 0; i < ma_facen; i++) {
        	double vecA_fU = map_px[map_face[i][5]] - map_px[map_face[i][4]];
        	double vecA_fV = map_py[map_face[i][5]] - map_py[map_face[i][4]];
        	double vecA_fW = map_pz[map_face[i][5]] - map_pz[map_face[i][4]];
        	double vecB_fU = map_px[map_face[i][6]] - map_px[map_face[i][5]];
        	double vecB_fV = map_py[map_face[i][6]] - map_py[map_face[i][5]];
        	double vecB_fW = map_pz[map_face[i][6]] - map_pz[map_face[i][5]];
           	double vecAX = vecA_fV * vecB_fW - vecA_fW * vecB_fV;
           	double vecAY = vecA_fW * vecB_fU - vecA_fU * vecB_fW;
           	double vecAZ = vecA_fU * vecB_fV - vecA_fV * vecB_fU;
           	double vecLength = Math.sqrt(vecAX * vecAX + vecAY * vecAY + vecAZ * vecAZ);

           	vecAX /= vecLength;
           	vecAY /= vecLength;
           	vecAZ /= vecLength;
           	// Terrain normals are flipped to point downward before the dot product with the
           	// world-space light.
           	if (vecAZ > 0.0) {
          		vecAX = -vecAX;
           		vecAY = -vecAY;
            	vecAZ = -vecAZ;
           	}
           	// Brightness is clamped to 0.5..1.0, so faces turned away from the light still show at
           	// half color.
           	double vecAtemp = vecAX*light_x + vecAY*light_y + vecAZ*light_z;
           	if (vecAtemp < 0.5) vecAtemp = 0.5;
           	if (vecAtemp >= 1.0) vecAtemp = 1.0;
			int iRed	= (int)(vecAtemp * map_face[i][1]);
			int iGreen	= (int)(vecAtemp * map_face[i][2]);
			int iBlue	= (int)(vecAtemp * map_face[i][3]);
			map_sc[i] = new Color(iRed, iGreen, iBlue);
        }
    }

// **********************************************************************
//	I N I T   O B J

//	Input own object.
// **********************************************************************

	synchronized void init_obj() {

		// Reads the model in the same format as init_map; face colors are computed per frame in
		// draw_obj because the model rotates.
		int por = -1;
		int fac = -1;
    	StreamTokenizer st;
    	InputStream is = null;
		try {
			is = new URL(getDocumentBase(), m_modelName).openStream();
			st = new StreamTokenizer(is);
			while (st.nextToken() != StreamTokenizer.TT_EOF) {
				if (st.ttype == StreamTokenizer.TT_WORD) {
					if (st.sval.equals("v")) {
						por++;
						st.nextToken();
						px[por] = st.nval;
						st.nextToken();
						py[por] = st.nval;
						st.nextToken();
						pz[por] = st.nval;
						// Model coordinates in the file are scaled down by 100.
						px[por] = px[por] / 100.0;
						py[por] = py[por] / 100.0;
						pz[por] = pz[por] / 100.0;
				 	} else if (st.sval.equals("f")) {
						fac++;
						st.nextToken();
						face[fac][0] = (int)st.nval;
							for (int i = 0; i < face[fac][0] + 3; i++) {
						st.nextToken();
							face[fac][i + 1] = (int)st.nval;
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (is != null) is.close();
			} catch (Exception ex) {
			}
		}
    		// Counts replace the capacities, so MoveAirplane and the draw methods iterate over
    		// loaded elements only.
    		m_vertexs = por + 1;
    		m_facen = fac + 1;
	}

    // **********************************************************************
    //  E V E N T   H A N D L E R S
    // **********************************************************************

    public boolean mouseDown(Event e, int x, int y) {
   		// The top 100 px of the panel are five 20 px rows: eye modes 0, 1 and 2, smoke toggle and
   		// flight reset; edges are excluded.
   		if (x > panelx && x < panelx + panelsw && y > panely && y < panely + 20 ) eye_mode = 0;
   		if (x > panelx && x < panelx + panelsw && y > panely + 20 && y < panely + 40 ) {
   			// The mode 1 aim point is seeded at the airplane so the view does not sweep in from an
   			// old position.
   			eyePosition_fX = pPosition_fX;
   			eyePosition_fY = pPosition_fY;
   			eyePosition_fZ = pPosition_fZ;
   			eye_mode = 1;
   		}
    	if (x > panelx && x < panelx + panelsw && y > panely + 40 && y < panely + 60 ) eye_mode = 2;
    	if (x > panelx && x < panelx + panelsw && y > panely + 60 && y < panely + 80 ) smoke_mode = (smoke_mode + 1) % 2;
    	if (x > panelx && x < panelx + panelsw && y > panely + 80 && y < panely + 100 ) init_flight();
    	// Pressing inside the stick square raises the throttle flag that run uses to increase
    	// engine power, except after a crash.
    	if (x > panelx1 && x < panelx2 && y > panely1 && y < panely2 && !bCrash) m_mouseF = 1;
    	return true;
   }

    /**
     * Leaving the applet centers the stick.
     */
    public boolean mouseExit(Event e, int x, int y) {
    	fStickXPos = 0.0;
    	fStickYPos = 0.0;
    	m_mouseX = panelcx;
    	m_mouseY = panelcy;
    	return true;
    }


		/**
		 * Inside the stick square the offset from its center becomes the stick position; outside,
		 * the stick re-centers.
		 */
		public boolean mouseMove(Event e, int x, int y) {
    	if (x > panelx1 && x < panelx2 && y > panely1 && y < panely2) {
    		// After a crash, movement inside the square leaves the locked stick values unchanged.
    		if (!bCrash) {
    			// X is measured from the right so moving left gives positive roll; e.g. 25 px left
    			// of center gives 0.5, and y grows downward.
    			fStickXPos = (panelcx - x) /50.0;
    			fStickYPos = (y - panelcy) /50.0;
    			m_mouseX = x;
    			m_mouseY = y;
    		}
    	} else {
    		fStickXPos = 0.0;
    		fStickYPos = 0.0;
    		m_mouseX = panelcx;
    		m_mouseY = panelcy;
    	}
    	return true;
	}

    /**
     * Releasing inside the stick square lowers the throttle flag.
     */
    public boolean mouseUp(Event e, int x, int y) {
		if (x > panelx1 && x < panelx2 && y > panely1 && y < panely2 && !bCrash) m_mouseF = 0;
		return true;
	}

	/**
	 * Copies the finished off-screen frame to the screen.
	 */
	public void paint(Graphics g) {
		g.drawImage(offImage,0,0,null);
	}

	public void run() {
		// Polls every 200 ms until init has finished loading and set up the buffers.
		while (!isInitialized) {
			try {
				Thread.sleep(200);
				} catch (InterruptedException e) {
				}
		}

		while (true) {
			// throttle control
			if (!bCrash) {
				if (m_mouseF == 1) {
					if (fEnginePower < 1.0) fEnginePower += 0.02;
				} else {
					if (fEnginePower > 0.0) fEnginePower -= 0.001;
				}
			}

			// Clearing with the sky color first means anything not painted later shows as sky.
			offg.setColor(new Color(90,90,255));
			offg.fillRect(0,0,m_nAppX,m_nAppY);	// clear screen by background-color
			MoveAirplane();
			draw_map();
			draw_panel();
			repaint();

			try {
				// Frame pacing comes only from this sleep, default 2 ms, settable through
				// para_speed.
				Thread.sleep(m_sleepTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts the loop thread at most once; init calls this and the applet host may call it again,
	 * and the null check prevents a second thread.
	 */
	public void start() {
		if (isError) {
			return;
		}

		isRunning = true;
		if (runner == null) {
			runner = new Thread(this);
			runner.start();
		}
	}

	/**
	 * Clearing runner lets a later start create a fresh thread.
	 */
	public void stop() {
		if (runner != null) {
			runner.stop();
			runner = null;
		}
	}

	/**
	 * AWT's default update clears the component before painting; calling paint directly skips that
	 * clear.
	 */
	public void update(Graphics g) {
		paint(g);
	}
}
