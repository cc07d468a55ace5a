import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

public final class RaceCanvas extends Canvas implements Runnable {

  private boolean letterboxed = false; // clear the screen and centre the viewport vertically

  public Transform[] markerTransforms = new Transform[4]; // Corner marker positions
  public Mesh backdropMesh = null; // Procedurally built backdrop mesh
  private Mesh markerMesh; // Corner marker geometry
  public float[] segmentFractions = { 0.195F, 0.382F, 0.625F, 0.796F }; // Lane interpolation fractions
  public int segmentCount = 0; // Number of track segments
  public int speedBurst = 10;

  // Target point on the next segment, chosen when the player car leaves the track surface
  public float targetX = 0.0F; // Target X position
  public float targetY = 0.0F; // Target Y position
  public float targetZ = 0.0F; // Target Z position

  // Jump state
  public boolean recovering = false; // True while the player car is above the track surface
  public boolean seekingTarget = false; // True while the target position should be recalculated once far enough away

  // Loading screen state
  private int loadingProgress = -20;

  public ShadowModel shadowModel;

  // Enables building the segment groups in rebuildTrack
  public boolean trackDirty = false;

  // True until the race has been started
  public boolean awaitingStart;
  // True once the loader thread has been spawned
  private boolean started;

  // Frame synchronization (game loop sets true, paint clears)
  private boolean paintPending;

  // Keyboard input states: [up, down, left, right, key 1, key 7]
  private boolean[] keysDown;

  // Delta time tracking
  private long lastTickTime;
  private int frameDeltaMs;

  // Menu input queue - 0=none, 1=up, 2=down, 3=select
  private int pendingMenuAction;

  // Time scaling multiplier
  public float timeScale;

  // Game states: -1=init, 0/1=loading, 2=gameplay, 3=menu background capture, 4=menu overlay
  private int state;

  // Menu background capture buffer and shadow overlay image
  private Image backBuffer;
  private Image shadowStrip;

  // Request to open or close the menu
  public boolean restartRequested;

  // Menu drawn over the captured frame
  private RotatingMenu menu;

  public Mesh scarMesh; // Mesh drawn for each visible car
  private HSpeed host; // Parent MIDlet
  private float frameTimeSmoothed; // Smoothed frame time shown in the corner

  // Screen dimensions (set from Canvas, overridden in loading screen)
  public int screenWidth;
  public int screenHeight;

  // Viewport dimensions
  public int viewWidth;
  public int viewHeight;

  // M3G scene graph root
  public World world;

  // Camera controller
  public CameraController camera;

  // Track data: [3 axes][2 edge points per segment]
  public float[][] trackCoords;

  // Track center points: [x/y/z][segmentIndex]
  private float[][] basePoints;

  // Player car
  public Car2 player;

  // AI cars array
  public Car[] obstacles;
  public int obstacleCount;

  public RaceCanvas(HSpeed midlet) {
    awaitingStart = true;
    started = false;
    paintPending = false;
    keysDown = new boolean[6];
    lastTickTime = 0L;
    frameDeltaMs = 0;
    pendingMenuAction = 0;
    timeScale = 1.0F;
    state = -1;
    backBuffer = null;
    shadowStrip = null;
    restartRequested = false;
    menu = null;
    frameTimeSmoothed = 50.0F;
    screenWidth = 176;
    screenHeight = 208;
    viewWidth = 176;
    viewHeight = 208;
    host = midlet;
    setFullScreenMode(true);
    initTrackPath();
  }

  // reads an encoded resource file and returns its decoded bytes
  private byte[] readResource(String path, int[] header) {
    // The stream is null when the resource is missing; the first read then throws, the catch
    // prints it, and an empty array is returned.
    InputStream inputStream = getClass().getResourceAsStream(path); // open resource stream
    DataInputStream dataStream = new DataInputStream(inputStream);
    byte[] bytes = new byte[0];
    int index = 0;
    try {
      // The 2-byte big-endian prefix is the decoded payload length and sizes the output, so the
      // payload itself is not length-checked here.
      int length = dataStream.readUnsignedShort(); // read 2-byte prefix as data length
      if (header != null) {
        // copy fixed header bytes, then decoded content goes after header
        bytes = new byte[length + header.length];
        // Header bytes fill indices 0..header.length-1, and index stays at header.length as the
        // base offset for the payload.
        for (; index < header.length; index++) {
          bytes[index] = (byte) header[index];
        }
      } else {
        bytes = new byte[length]; // no header, decoded content fills entire array
      }
      // read remaining bytes one at a time, skipping the bytes at positions 9, 151 and 246
      // and writing the rest in reversed order
      int idx = length - 1;
      // Positions count from 0 at the first byte after the length prefix; the skip test uses these
      // positions, not output indices.
      int position = 0;
      int value;
      // Reads go to the raw stream after DataInputStream has consumed only the two prefix bytes,
      // so no data is lost between the two readers.
      while ((value = inputStream.read()) != -1) {
        // Dropped bytes do not count towards length, so the resource holds length + 3 payload
        // bytes once it passes position 246.
        if (position != 9 && position != 151 && position != 246) {
          bytes[index + idx] = (byte) value; // write into reversed position
          idx--;
        }
        position++;
      }
      dataStream.close();
    } catch (Exception ex) {
      // On a read error the partly filled array is still returned; unfilled payload slots stay 0.
      System.out.println("ReadError: " + ex);
    }

    return bytes;
  }

  public final Image loadImage(String dataPath) {
    int[] header; // PNG header bytes prepended to raw data
    // Only the final header byte differs between the two cases; it is the third byte of the IHDR
    // width, and the resource continues from the fourth width byte.
    if (dataPath == "/b.dat") {
      // PNG signature, IHDR length and type, high bytes of the image width
      header = new int[] {
          137, 80, 78, 71, 13, 10, 26, 10,
          0, 0, 0, 13,
          73, 72, 68, 82,
          0, 0, 1
      };
    } else {
      header = new int[] {
          137, 80, 78, 71, 13, 10, 26, 10,
          0, 0, 0, 13,
          73, 72, 68, 82,
          0, 0, 0
      };
    }
    // An empty result makes createImage throw, so callers wrap loadImage in try/catch.
    byte[] bytes = readResource(dataPath, header);
    return Image.createImage(bytes, 0, bytes.length); // decode PNG from byte array
  }

  public final byte[] loadModelBytes(String path) {
    // M3G file identifier followed by the resource data
    int[] header = new int[] {
        171, 74, 83, 82, 49, 56, 52, 187,
        13, 10, 26, 10, 0
    };
    // The 13-byte header is prepended before Loader.load parses the buffer.
    return readResource(path, header);
  }

  // initializes 3D scene: camera, markers, car mesh, cars and loads the world from `res.dat`
  private void initScene() {
    for (int i = 0; i < markerTransforms.length; i++) {
      // One Transform per marker; paint renders markerMesh once for each of these four entries.
      markerTransforms[i] = new Transform(); // individual transform per corner marker
    }
    // unit quad corners in the z=0 plane
    byte[] cornerBytes = new byte[] {
        -1, 0, 0, 1, 0, 0,
        -1, 1, 0, 1, 1, 0
    };
    // Four vertices of three byte components each, at scale 1 with no bias.
    VertexArray array = new VertexArray(cornerBytes.length / 3, 3, 1);
    array.set(0, cornerBytes.length / 3, cornerBytes); // vertex array from corner positions

    // UV texture coordinates for corners
    byte[] uvBytes = new byte[] {
        1, 1,
        0, 1,
        1, 0,
        0, 0
    };
    VertexArray texArray = new VertexArray(uvBytes.length / 2, 2, 1);
    texArray.set(0, uvBytes.length / 2, uvBytes);

    VertexBuffer vertexBuffer = new VertexBuffer(); // bind vertex + UV arrays into VBO
    vertexBuffer.setPositions(array, 1.0F, null);
    vertexBuffer.setTexCoords(0, texArray, 1.0F, null);

    // index order for triangle strip topology (indices 0,1,2,3)
    int[] stripIndices = new int[] {
        0, 1, 2, 3
    };

    int[] stripLengths = new int[] {
        4
    };
    TriangleStripArray stripArray = new TriangleStripArray(stripIndices, stripLengths); // triangle strip for 4 corner vertices

    Appearance appearance = new Appearance();
    // Layer 2 orders this appearance after lower layers when several are sorted together.
    appearance.setLayer(2);
    CompositingMode compositingMode = new CompositingMode();
    compositingMode.setBlending(CompositingMode.REPLACE);
    // Fragments with alpha below 0.5 are discarded, so fully transparent texels leave no blended
    // fringe.
    compositingMode.setAlphaThreshold(0.5F);
    appearance.setCompositingMode(compositingMode);
    PolygonMode polygonMode = new PolygonMode();
    polygonMode.setPerspectiveCorrectionEnable(false);
    // The quad is visible from both sides.
    polygonMode.setCulling(PolygonMode.CULL_NONE);
    appearance.setPolygonMode(polygonMode);

    try {
      // decode RGBA image, wrap as M3G texture (replace blending)
      Texture2D texture = new Texture2D(new Image2D(Image2D.RGBA, loadImage("/t.dat")));
      texture.setBlending(Texture2D.FUNC_REPLACE);
      appearance.setTexture(0, texture);
    } catch (Exception e) {
      // If the texture fails to load the marker mesh is still built, just untextured.
      System.out.println(e);
    }

    markerMesh = new Mesh(vertexBuffer, stripArray, appearance); // final corner marker mesh

    // load the mesh drawn for each visible car
    try {
      // If this load fails scarMesh stays null.
      scarMesh = (Mesh) Loader.load(loadModelBytes("/scar.dat"), 0)[0];
    } catch (Exception e) {
      System.out.println("Loader: " + e);
    }

    started = false;

    // create empty world root node
    world = new World();

    // load environment model
    try {
      world = (World) Loader.load(loadModelBytes("/res.dat"), 0)[0];
    } catch (Exception e) {
      System.out.println("Loader: " + e);
    }

    shadowModel = new ShadowModel(this);
    // Must come before initEntities, which calls camera.setTarget.
    setupCamera(); // create camera, add to world, apply camera
    rebuildTrack(); // create segment groups when enabled
    initEntities(); // spawn player car and AI cars
    // Needs world to exist; the backdrop is added as a child of whatever world was loaded.
    buildBackdrop(); // build the surrounding box
    System.gc(); // GC after all scene objects created
    // Set last so the main loop and paint only treat the scene as ready once every object above
    // exists.
    state = 2; // enter gameplay state
  }

  // builds the surrounding backdrop geometry (walls + top face)
  private void buildBackdrop() {
    // sqrt(80000) ≈ 282.84, so halfSize ≈ 262.84.
    float halfSize = (float) Math.sqrt(80000.0) - 20.0F; // ~263, half side length of backdrop

    short[] positions = new short[] {
        // walls, two strips of six vertices (upper edge at y=2, lower edge at y=-1)
        4, 2, -4,
        4, -1, -4,
        -4, 2, -4,
        -4, -1, -4,
        -4, 2, 4,
        -4, -1, 4,
        -4, 2, 4,
        -4, -1, 4,
        4, 2, 4,
        4, -1, 4,
        4, 2, -4,
        4, -1, -4,
        // top face at y=2
        -4, 2, -4,
        -4, 2, 4,
        4, 2, -4,
        4, 2, 4
    };

    // M3G vertex buffer for backdrop
    VertexArray array = new VertexArray(positions.length / 3, 3, 2);
    array.set(0, positions.length / 3, positions);

    VertexBuffer vertexBuffer = new VertexBuffer();
    // Scale ≈ 65.71, so coordinate 4 becomes ≈ 262.84, y=2 becomes ≈ 131.4 and y=-1 becomes ≈
    // -65.7.
    vertexBuffer.setPositions(array, halfSize / 4.0F, null); // scale coefficient from vertex positions

    // UV coordinates for backdrop
    short[] uvs = new short[] {
        // walls
        0, 0,
        0, 128,
        128, 0,
        128, 128,
        256, 0,
        256, 128,
        0, 128,
        0, 256,
        128, 128,
        128, 256,
        256, 128,
        256, 256,
        // top face
        0, 0,
        0, 256,
        256, 0,
        256, 256
    };

    VertexArray texArray = new VertexArray(uvs.length / 2, 2, 2);
    texArray.set(0, uvs.length / 2, uvs);

    // texture coordinate scale 1/256
    vertexBuffer.setTexCoords(0, texArray, 0.00390625F, null);

    int[] wallIndices = new int[] {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11
    };
    // Two strips of six vertices each, four triangles per strip; they consume indices 0..11 in
    // order.
    int[] wallStripLengths = new int[] {
        6, 6
    };
    TriangleStripArray wallStrips = new TriangleStripArray(wallIndices, wallStripLengths); // triangle strips for the walls

    Appearance appearance = new Appearance();
    PolygonMode polygonMode = new PolygonMode();
    polygonMode.setPerspectiveCorrectionEnable(true);
    // No culling so the inside faces of the box render when the camera is inside it.
    polygonMode.setCulling(PolygonMode.CULL_NONE);
    appearance.setPolygonMode(polygonMode);
    CompositingMode compositingMode = new CompositingMode();
    compositingMode.setBlending(CompositingMode.REPLACE);
    appearance.setCompositingMode(compositingMode);

    try {
      // RGB texture for the walls
      Image2D image2D = new Image2D(Image2D.RGB, loadImage("/b.dat"));
      Texture2D texture = new Texture2D(image2D);
      texture.setBlending(Texture2D.FUNC_REPLACE);
      appearance.setTexture(0, texture);
    } catch (Exception e) {
      System.out.println("qwe " + e);
    }

    int[] topIndices = new int[] {
        12, 13, 14, 15
    };
    int[] topStripLengths = new int[] {
        4
    };
    TriangleStripArray topStrip = new TriangleStripArray(topIndices, topStripLengths); // triangle strip for the top face

    // top face appearance
    Appearance topAppearance = new Appearance();
    // The top face shares the same PolygonMode and CompositingMode objects as the walls, so
    // changing one changes both.
    topAppearance.setPolygonMode(polygonMode);
    topAppearance.setCompositingMode(compositingMode);

    try {
      // RGBA texture for the top face
      Image2D image2D = new Image2D(Image2D.RGBA, loadImage("/tp.dat"));
      Texture2D texture = new Texture2D(image2D);
      texture.setBlending(Texture2D.FUNC_REPLACE);
      topAppearance.setTexture(0, texture);
    } catch (Exception e) {
      System.out.println(e);
    }

    // combined mesh for backdrop
    backdropMesh = new Mesh(vertexBuffer, new TriangleStripArray[] {
        wallStrips, topStrip
    }, new Appearance[] {
        appearance, topAppearance
    });

    world.addChild(backdropMesh); // add to world as visible geometry
  }

  // returns base point coordinate for given axis and segment index
  public final float getBasePoint(int axis, int segment) {
    // Holds the midpoint of the segment's two edge points, filled in initTrackPath.
    return basePoints[axis][segment];
  }

  // interpolates between two track coordinates for given segment using segment fraction
  public final float interpolateByIndex(int axis, int segment, int lane) {
    // Segment s uses edge points at indices 2s and 2s+1.
    int i = segment * 2;
    // lane runs from 0 to 3. Example, segment 0 lane 0 on x: -17.638 + (9.959 + 17.638) *
    // 0.195 ≈ -12.257.
    return trackCoords[axis][i] + (trackCoords[axis][i + 1] - trackCoords[axis][i]) * segmentFractions[lane];
  }

  // interpolates between two track coordinates for given segment using raw fraction
  public final float interpolateByFraction(int axis, int segment, float fraction) {
    int i = segment * 2;
    // fraction 0 gives the first edge point, 1 the second, 0.5 the basePoint.
    return trackCoords[axis][i] + (trackCoords[axis][i + 1] - trackCoords[axis][i]) * fraction;
  }

  // creates and positions all cars: player car and AI cars
  private void initEntities() {
    // create player car
    player = new Car2(this);
    // Segment 0 must match the start position set below.
    player.segment = 0; // start in first position
    player.setPosition(
        getBasePoint(0, 0), getBasePoint(1, 0), getBasePoint(2, 0)); // place on track start

    // set initial camera target above the last segment
    camera.setTarget(
        getBasePoint(0, segmentCount - 1),
        getBasePoint(1, segmentCount - 1) + 30.0F,
        getBasePoint(2, segmentCount - 1));

    // create AI cars
    for (int i = 0; i < obstacleCount; i++) {
      obstacles[i] = new Car(this);
      obstacles[i].carIndex = i;

      // assign lane (0-3) at random
      obstacles[i].lane = (int) (GeometryHelper.random() * 4.0F);

      // a second random value is drawn and discarded
      GeometryHelper.random();
      if (obstacles[i].lane <= 1) {
        // Lanes 0 and 1 get direction -1; lanes 2 and 3 keep whatever direction Car sets by
        // default.
        obstacles[i].direction = -1; // the first two lanes drive the other way
      }

      // distribute AI cars evenly around the track
      int segment = i * segmentCount / obstacleCount;
      obstacles[i].segment = segment;

      // set initial world position from track data
      obstacles[i].setPosition(
          interpolateByIndex(0, segment, obstacles[i].lane),
          interpolateByIndex(1, segment, obstacles[i].lane),
          interpolateByIndex(2, segment, obstacles[i].lane));
    }

    // update segments/positions after all cars are created
    for (int i = 0; i < obstacleCount; i++) {
      obstacles[i].refreshSegment();
    }

    // first update of all cars
    updateObstacles();
  }

  private void initTrackPath() {
    trackCoords = new float[][] {
        // x
        { -17.63825F, 9.958767F, -17.710844F, 9.885571F, -17.724585F, 9.87183F, -18.722511F, 8.873904F,
            -18.343973F, 9.252442F, -18.848478F, 8.747936F, -17.69765F, 9.898765F, -18.2398F, 9.356616F, -19.28801F,
            8.308406F, -18.483122F, 9.113294F, -19.498259F, 8.098106F, -18.311436F, 9.28498F, -18.705267F,
            8.891149F, -19.197107F, 8.399307F, -18.229708F, 9.366707F, -22.71445F, 2.3634148F, -45.43355F,
            -27.963762F, -75.32026F, -60.68489F, -106.35139F, -91.71603F, -136.02902F, -121.393654F, -165.98979F,
            -151.35443F, -196.77065F, -182.13533F, -225.64374F, -204.88968F, -245.50307F, -224.74905F, -263.48795F,
            -242.72784F, -282.5305F, -261.77032F, -302.7709F, -282.0108F, -322.86722F, -302.109F, -341.4125F,
            -320.65427F, -365.96542F, -350.77576F, -397.0311F, -392.20612F, -437.31732F, -432.50043F, -475.79324F,
            -470.9763F, -515.0706F, -510.25366F, -554.91364F, -550.09674F, -595.9574F, -591.1404F, -635.7148F,
            -630.8979F, -675.9286F, -671.11176F, -715.8912F, -711.0742F, -760.20074F, -755.3838F, -807.8204F,
            -803.0035F, -857.57623F, -852.7593F, -903.92816F, -899.1112F, -952.7068F, -947.88983F, -1005.26434F,
            -1000.4474F, -1062.7946F, -1057.9777F, -1123.8687F, -1119.0516F, -1181.5774F, -1176.7604F, -1232.1956F,
            -1236.5392F, -1292.7877F, -1299.6957F, -1345.3613F, -1358.3911F, -1392.345F, -1412.8221F, -1427.3673F,
            -1451.4204F, -1447.1449F, -1472.9208F, -1460.0575F, -1485.8334F, -1473.1588F, -1498.9347F, -1483.6536F,
            -1509.4296F, -1494.1366F, -1519.9125F, -1503.7347F, -1529.5107F, -1513.2743F, -1539.0502F, -1515.9766F,
            -1543.5737F, -1511.1357F, -1538.0999F, -1501.222F, -1526.3282F, -1481.4873F, -1502.1487F, -1450.2424F,
            -1465.3872F, -1409.7068F, -1417.7255F, -1369.875F, -1369.1328F, -1327.7261F, -1319.0363F, -1284.9612F,
            -1276.2715F, -1238.3848F, -1238.1154F, -1193.4893F, -1197.9342F, -1152.9937F, -1162.0671F, -1112.5204F,
            -1128.5927F, -1081.1958F, -1101.8746F, -1053.6141F, -1074.293F, -1023.49384F, -1044.1726F, -996.0587F,
            -1016.73755F, -967.3751F, -988.05396F, -938.43964F, -959.11847F, -911.09424F, -931.7731F, -881.4483F,
            -902.12714F, -850.2822F, -870.96106F, -821.48676F, -842.1656F, -792.6215F, -813.30035F, -763.79083F,
            -784.46967F, -733.439F, -754.11786F, -700.0124F, -720.6912F, -668.9591F, -689.63794F, -639.0107F,
            -659.6895F, -601.3984F, -622.0772F, -574.69025F, -595.36914F, -547.21796F, -567.8968F, -519.85236F,
            -540.53125F, -491.7878F, -510.7428F, -458.68414F, -470.66315F, -420.80875F, -426.64288F, -378.99768F,
            -382.2563F, -338.5297F, -336.6299F, -299.5524F, -297.65262F, -259.01202F, -255.66478F, -214.46732F,
            -208.4463F, -176.99673F, -166.70844F, -142.67732F, -128.02104F, -112.4427F, -94.52646F, -83.019966F,
            -61.851868F, -57.439114F, -36.298805F, -39.73038F, -13.823978F, -26.24988F, 0.38625333F, -21.957985F,
            5.527544F, -20.414272F, 7.1833477F
        },
        // y
        { 15.396893F, 15.396893F, 14.078007F, 14.078007F, 11.747466F, 11.747466F, 10.478331F, 10.478331F,
            8.313054F, 8.313054F, 7.19554F, 7.19554F, 5.987401F, 5.987401F, 5.987401F, 5.987401F, 5.987401F,
            5.987401F, 5.987401F, 5.987401F, 5.987401F, 5.987401F, 5.987401F, 5.987401F, 5.987401F, 5.987401F,
            5.987401F, 5.987401F, 5.987401F, 5.987401F, 5.987401F, 5.987401F, 5.987401F, 5.987401F, 5.987401F,
            5.987401F, 2.4967017F, 2.4967017F, -3.6534507F, -3.6534507F, -9.337195F, -9.336176F, -10.003745F,
            -10.002726F, -10.738879F, -10.595025F, -11.335647F, -11.1917925F, -15.285406F, -15.285406F, -22.206228F,
            -22.206228F, -27.734844F, -27.734844F, -29.652657F, -29.708344F, -29.058558F, -29.114246F, -28.480022F,
            -28.414198F, -27.961256F, -27.722998F, -32.322365F, -32.322365F, -37.80549F, -37.80549F, -47.487003F,
            -47.487003F, -56.89332F, -56.89332F, -62.58363F, -62.58363F, -68.09419F, -68.09419F, -69.006134F,
            -69.006134F, -69.907974F, -69.907974F, -69.907974F, -69.907974F, -69.90794F, -69.90794F, -69.90794F,
            -69.90794F, -69.90794F, -69.90794F, -69.90794F, -69.90794F, -69.90794F, -69.90794F, -69.90791F,
            -69.90791F, -69.90791F, -69.90791F, -69.90791F, -69.90791F, -69.90791F, -69.90791F, -69.90791F,
            -69.90791F, -69.90791F, -69.90791F, -69.90791F, -69.90791F, -69.90791F, -69.90791F, -69.90791F,
            -69.90791F, -67.30313F, -67.30313F, -62.439865F, -62.439865F, -57.619934F, -57.619934F, -52.37504F,
            -52.37504F, -49.974743F, -49.974743F, -49.974743F, -49.974743F, -49.974743F, -49.974743F, -49.974743F,
            -49.974743F, -49.974743F, -49.974743F, -49.974743F, -49.974743F, -49.974743F, -49.974743F, -49.974743F,
            -49.974743F, -49.974743F, -49.974743F, -49.974743F, -49.974743F, -49.974743F, -49.974743F, -49.974743F,
            -49.974743F, -49.974743F, -49.974743F, -49.974743F, -49.974743F, -49.974743F, -49.974743F, -49.974743F,
            -49.974743F, -45.488102F, -45.488102F, -36.67268F, -36.67268F, -25.964214F, -25.964214F, -13.200619F,
            -13.200619F, -6.32427F, -6.32427F, -6.959722F, -6.959722F, -11.670826F, -11.670826F, -13.200619F,
            -13.200619F, -8.993079F, -8.993079F, 2.4930732F, 2.4930732F, 15.317094F, 15.317094F, 26.029339F,
            26.029339F, 29.46138F, 29.46138F, 28.296125F, 28.296125F, 21.011694F, 21.011694F, 13.548234F,
            13.548234F, 12.673775F, 12.673775F, 14.293923F, 14.293923F, 14.293923F, 14.293923F, 14.293923F,
            14.293923F, 14.293923F, 14.293923F, 14.293923F, 14.293923F, 14.293923F, 14.293923F, 14.293923F,
            14.293923F, 14.293923F, 14.293923F, 14.293923F, 14.293923F, 14.293923F, 14.293923F, 14.293923F,
            14.293923F, 14.293923F, 14.293923F, 14.293923F, 14.293923F, 14.293923F, 14.293923F, 14.293923F,
            14.293923F, 14.293923F, 14.293923F, 14.293923F, 14.293923F, 14.293923F, 14.293923F, 14.293923F,
            14.293923F
        },
        // z
        { 6.6017365F, 6.5034394F, -20.468805F, -20.746809F, -49.67358F, -49.951584F, -81.144165F, -81.422165F,
            -113.736F, -114.014F, -146.91367F, -147.19167F, -184.92616F, -185.20416F, -221.86949F, -222.14755F,
            -257.52124F, -257.79922F, -293.67004F, -293.94806F, -330.54422F, -330.82224F, -364.40732F, -364.68533F,
            -401.86835F, -402.1464F, -440.64365F, -440.9217F, -480.38763F, -480.6656F, -512.5033F, -524.02454F,
            -534.38354F, -555.74805F, -555.0656F, -578.4631F, -574.72687F, -598.1243F, -594.7388F, -618.1363F,
            -613.27954F, -636.67706F, -634.00476F, -657.40216F, -665.01215F, -683.19977F, -695.93036F, -714.118F,
            -725.7025F, -743.8863F, -757.5085F, -775.6923F, -791.0178F, -809.20154F, -823.04767F, -841.2331F,
            -856.51355F, -874.69904F, -881.82043F, -904.86127F, -894.37274F, -921.5395F, -896.4341F, -923.6081F,
            -898.2525F, -925.4265F, -900.0829F, -927.2568F, -902.5622F, -929.7362F, -904.48706F, -931.6611F,
            -903.3456F, -930.5196F, -902.2221F, -929.3961F, -900.01337F, -927.1873F, -898.316F, -925.49F,
            -895.7652F, -922.9393F, -893.0371F, -920.2111F, -893.24066F, -920.41455F, -893.24066F, -920.4147F,
            -893.24066F, -920.41473F, -892.23926F, -919.41327F, -892.1266F, -919.30054F, -892.0225F, -919.1964F,
            -884.854F, -912.1076F, -866.05804F, -892.77716F, -844.49414F, -868.82227F, -809.66046F, -828.1624F,
            -767.2101F, -780.7406F, -721.6585F, -731.5193F, -678.80396F, -688.66473F, -634.24994F, -644.1107F,
            -592.6057F, -602.46655F, -549.96484F, -559.8256F, -515.9166F, -525.77747F, -477.24976F, -487.11057F,
            -437.95245F, -438.11902F, -399.71866F, -393.8398F, -360.07675F, -348.61752F, -326.64532F, -308.3494F,
            -303.08685F, -280.01587F, -289.07327F, -262.6661F, -289.42944F, -261.84167F, -299.90234F, -273.70834F,
            -316.1012F, -289.9072F, -326.05307F, -298.45667F, -324.5203F, -297.28284F, -316.6201F, -290.55655F,
            -301.11185F, -278.67703F, -272.72238F, -254.44612F, -242.33963F, -224.06339F, -212.29713F, -194.02084F,
            -183.54654F, -165.2703F, -153.83806F, -135.56181F, -125.68214F, -107.40589F, -96.799225F, -78.52298F,
            -67.96845F, -49.692207F, -39.189713F, -20.91347F, -12.018549F, 6.2576957F, 15.241919F, 33.51816F,
            42.453156F, 60.7294F, 71.17092F, 89.44717F, 101.39242F, 119.66866F, 129.22597F, 147.50221F, 159.01566F,
            177.2919F, 195.35138F, 213.62762F, 223.09596F, 241.37221F, 251.33907F, 269.61533F, 280.9957F,
            299.27194F, 309.61063F, 329.6692F, 330.06165F, 354.92404F, 343.01785F, 369.99194F, 347.9894F, 375.3941F,
            343.2033F, 370.73566F, 336.8062F, 364.3385F, 328.15637F, 355.5504F, 315.79465F, 342.7276F, 301.55405F,
            327.16238F, 278.35815F, 301.74258F, 251.32303F, 272.31458F, 220.89548F, 238.6028F, 191.97842F,
            209.71883F, 158.68799F, 168.20088F, 123.274864F, 130.49634F, 88.14983F, 90.6363F, 51.149746F,
            51.231255F
        }
    };

    // each segment stores two edge points, so segment count = half the array length
    segmentCount = trackCoords[0].length / 2;

    // One AI car per two segments, rounded down.
    obstacles = new Car[segmentCount / 2];
    obstacleCount = obstacles.length;

    // Computed once here; later code reads basePoints rather than recomputing midpoints.
    basePoints = new float[3][segmentCount];
    for (int i = 0; i < segmentCount; i++) {
      int segIdx = i * 2;
      // Midpoint of the two edge points, e.g. segment 0 x: (-17.638 + 9.959) / 2 ≈ -3.840.
      basePoints[0][i] = trackCoords[0][segIdx]
          + (trackCoords[0][segIdx + 1] - trackCoords[0][segIdx]) / 2.0F; // x
      basePoints[1][i] = trackCoords[1][segIdx]
          + (trackCoords[1][segIdx + 1] - trackCoords[1][segIdx]) / 2.0F; // y
      basePoints[2][i] = trackCoords[2][segIdx]
          + (trackCoords[2][segIdx + 1] - trackCoords[2][segIdx]) / 2.0F; // z
    }
  }

  // builds the segment groups only when trackDirty is set (false by default)
  private void rebuildTrack() {
    if (trackDirty) {
      buildTrackSegments(true);
    }
  }

  private void buildTrackSegments(boolean entities) {
    // Sized segmentCount/3*10, which is at least segmentCount whenever segmentCount is 3 or more.
    Group[] groups = new Group[segmentCount / 3 * 10];

    // Only a true argument creates the template in groups[0]; the loop below duplicates it.
    if (entities) {
      groups[0] = GeometryHelper.createGroup();
      groups[0].setTranslation(0.0F, 0.0F, 0.0F);
    }

    for (int i = 0; i < segmentCount; i++) {
      // current segment start point
      float x1 = getBasePoint(0, i);
      float y1 = getBasePoint(1, i);
      float z1 = getBasePoint(2, i);

      // next segment (wrapping around to 0 at end)
      int nextIdx = i + 1;
      // Wrapping to 0 makes the last segment connect back to the start, closing the loop.
      if (nextIdx >= segmentCount) {
        nextIdx = 0;
      }
      float x2 = getBasePoint(0, nextIdx);
      float y2 = getBasePoint(1, nextIdx);
      float z2 = getBasePoint(2, nextIdx);

      // duplicate the template group and add the copy to the world
      groups[i] = (Group) groups[0].duplicate();
      world.addChild(groups[i]);

      // transform placing the group between the two points, scaled by their distance
      float[] transform = GeometryHelper.buildTransform(
          x1, y1, z1, x2, y2, z2, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F,
          (float) Math.sqrt(
              (x1 - x2) * (x1 - x2)
                  + (y1 - y2) * (y1 - y2)
                  + (z1 - z2) * (z1 - z2)));
      // Transform.set needs a 16-element array; on any failure the group keeps its default
      // transform.
      try {
        Transform transform2 = new Transform();
        transform2.set(transform); // load precomputed transform matrix into Transform object
        groups[i].setTransform(transform2); // apply transform to group node
      } catch (Exception exception) {
      }
    }
  }

  private void setupCamera() {
    camera = new CameraController(viewWidth, viewHeight, this);
    world.addChild(camera.camera);
    // The camera must be a child of world before becoming its active camera.
    world.setActiveCamera(camera.camera);
    Background background = new Background();
    // Packed ARGB 0xFF4B423F; the 0xFF alpha byte makes the int negative.
    background.setColor(-11845057);
    world.setBackground(background);
  }

  public final synchronized void keyPressed(int keyCode) {
    // soft keys, select, '1', '3', '7', '*' and '#' keep their raw codes, other keys map to game actions
    if (keyCode != KEY_NUM3 && keyCode != KEY_STAR && keyCode != KEY_POUND && keyCode != -6 && keyCode != -7
        && keyCode != -5 && keyCode != KEY_NUM1 && keyCode != KEY_NUM7) {
      keyCode = getGameAction(keyCode);
    }

    switch (keyCode) {
      case -7: // soft key
      case RIGHT:
        if (state == 2) {
          keysDown[3] = true;
        }
        return;
      case -6: // soft key
      case LEFT:
        if (state == 2) {
          keysDown[2] = true;
        }
        return;
      case -5: // select
        if (state == 4) {
          pendingMenuAction = 3;
        }
        return;
      case UP:
        if (state == 4) {
          pendingMenuAction = 1;
          return;
        }
        // Outside the menu, up and down latch in any state, including loading.
        keysDown[0] = true;
        return;
      case DOWN:
        if (state == 4) {
          pendingMenuAction = 2;
          return;
        }
        keysDown[1] = true;
        return;
      case KEY_POUND: // open the menu, or select inside it
        if (state == 2) {
          // Held direction keys are cleared here because releases may be missed while the menu is
          // open.
          restartRequested = true;
          keysDown[0] = false;
          keysDown[1] = false;
          keysDown[2] = false;
          keysDown[3] = false;
        } else if (state == 4) {
          pendingMenuAction = 3;
        }
        return;
      case KEY_STAR: // cycle camera preset
        if (state == 2) {
          camera.nextPreset();
        }
        return;
      case KEY_NUM1:
        if (state == 2) {
          keysDown[4] = true;
        }
        return;
      case KEY_NUM7:
        if (state == 2) {
          keysDown[5] = true;
        }
        return;
      default:
        return;
    }
  }

  public final void keyReleased(int keyCode) {
    // raw key codes -> game actions
    if (keyCode != KEY_STAR && keyCode != KEY_POUND && keyCode != -6 && keyCode != -7 && keyCode != -5
        && keyCode != KEY_NUM1 && keyCode != KEY_NUM7) {
      keyCode = getGameAction(keyCode);
    }
    switch (keyCode) {
      // Keys 4 and 5 have no release case; once pressed they stay true.
      case -7:
      case RIGHT:
        keysDown[3] = false;
        return;
      case -6:
      case LEFT:
        keysDown[2] = false;
        return;
      case UP:
        keysDown[0] = false;
        return;
      case DOWN:
        keysDown[1] = false;
        return;
      default:
        return;
    }
  }

  // toggles the menu: from gameplay captures the frame as menu background, from the menu returns to gameplay
  private void prepareOverlay() {
    // Called only from the main loop; state 3 makes the next paint capture the scene into
    // backBuffer.
    if (state == 2) {
      backBuffer = Image.createImage(screenWidth, screenHeight);
      // Reloaded here because entering state 2 drops shadowStrip and state 3 drops it again after
      // use.
      if (shadowStrip == null) {
        try {
          shadowStrip = loadImage("/mshad.dat");
        } catch (Exception e) {
          System.out.println("Mshad: " + e);
        }
      }
      menu = new RotatingMenu("/rus.txt", 5, screenWidth, screenHeight);
      state = 3;
    } else if (state == 3 || state == 4) {
      backBuffer = null;
      menu = null;
      System.gc();
      state = 2;
    }
  }

  // render frame for the current game state (requested by the main loop via repaint())
  public final synchronized void paint(Graphics g) {
    Graphics3D g3d;

    // first paint: clear to black and start the main loop thread
    if (state == -1) {
      g.setColor(0); // black
      g.fillRect(0, 0, screenWidth, screenHeight);
      state++;
      // The thread runs run(), which spawns the loader thread and then loops; state 0 shows the
      // loading screen meanwhile.
      new Thread(this).start(); // spawn main game loop runner
      paintPending = false;
      notifyAll();
      return;
    }

    // loading screen
    if (state == 0 || state == 1) {
      // Real canvas size replaces the 176x208 constructor defaults once full-screen mode has taken
      // effect.
      screenWidth = getWidth();
      screenHeight = getHeight();
      viewWidth = screenWidth;
      viewHeight = screenHeight;
      drawLoadingScreen(g);
      paintPending = false;
      notifyAll();
      return;
    }

    // game (race) state: full 3D race scene
    if (state == 2) {
      if (shadowStrip != null) {
        // Frees the loading-screen image; state 3 needs it again and prepareOverlay reloads it.
        shadowStrip = null;
      }
      g3d = Graphics3D.getInstance(); // M3G render
      if (letterboxed) {
        g.setColor(0); // full black
        g.fillRect(0, 0, screenWidth, screenHeight);
      }
      try {
        // true enables the depth buffer; 0 passes no rendering hints.
        g3d.bindTarget(g, true, 0); // bind to canvas
        // compute viewport for letterboxed mode
        if (letterboxed) {
          // Centres the viewport vertically; with viewHeight equal to screenHeight the offset is
          // 0.
          g3d.setViewport(0, (screenHeight - viewHeight) / 2,
              viewWidth, viewHeight);
        } else {
          g3d.setViewport(0, 0, viewWidth, viewHeight);
        }

        g3d.render(world);

        // draw the visible cars
        for (int i = 0; i < obstacleCount; i++) {
          // canChangeLane is set only for cars within range of the player, so it also decides
          // which cars are drawn.
          if (obstacles[i].canChangeLane) {
            g3d.render(scarMesh, obstacles[i].transform);
          }
        }

        for (int idx = 0; idx < 4; idx++) {
          g3d.render(markerMesh, markerTransforms[idx]);
        }
      } catch (Exception e) {
        System.out.println("Paint error: " + e);
      } finally {
        g3d.releaseTarget();
      }

      // smoothed frame time in red in the top-left corner
      g.setColor(-65536); // red
      // The value is the smoothed frame time in milliseconds.
      g.drawString(String.valueOf((int) frameTimeSmoothed), 1, 1, Graphics.TOP | Graphics.LEFT);
    } else if (state == 3) {
      Graphics gr = backBuffer.getGraphics();
      g3d = Graphics3D.getInstance();
      try {
        // Renders into the off-screen image only; nothing reaches the screen this frame.
        g3d.bindTarget(gr); // render into back buffer
        g3d.render(world); // render last frame into menu buffer
      } catch (Exception e) {
        System.out.println("Paint error: " + e);
      } finally {
        g3d.releaseTarget();
      }

      // shade the captured frame with the tiled strip
      int stripH = shadowStrip.getHeight();
      // Tiles the strip from the top until the full screen height is covered.
      for (int tileY = 0; tileY < screenHeight; tileY += stripH) {
        gr.drawImage(shadowStrip, 0, tileY, Graphics.TOP | Graphics.LEFT);
      }

      shadowStrip = null;
      // The capture happens once; state 4 reuses backBuffer every frame.
      state = 4;

      // notify main loop that frame is ready
      paintPending = false;
      notifyAll();
      return;
    } else if (state == 4) {
      // Menu state: draw captured game frame as background, then the menu
      g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      // The menu receives the current timeScale for its animation.
      menu.paint(g, this.timeScale);
      // notify
      paintPending = false;
      notifyAll();
      return;
    }

    // notify
    paintPending = false;
    notifyAll();
  }

  // loading screen: logo, tiled shade image, "Loading" text and animated progress bar
  private void drawLoadingScreen(Graphics g) {
    // The bar trough spans cx-41 to cx+41.
    int cx = screenWidth / 2;
    int barY = (screenHeight * 3) / 4;

    // static part is drawn once, while the shade image is not loaded yet
    if (shadowStrip == null) {
      g.setColor(0x444444);
      g.fillRect(0, 0, screenWidth, screenHeight);
      Image logo = null;
      try {
        shadowStrip = loadImage("/mshad.dat");
        logo = loadImage("/logo.dat");
      } catch (Exception exception) {
        System.out.println("Mshad: " + exception);
      }
      g.drawImage(logo, cx, screenHeight / 3, Graphics.HCENTER | Graphics.VCENTER);
      int stripH = shadowStrip.getHeight();
      for (int tileY = 0; tileY < screenHeight; tileY += stripH) {
        g.drawImage(shadowStrip, 0, tileY, Graphics.TOP | Graphics.LEFT);
      }
      // "Loading" text with shadow
      g.setColor(0x000000);
      g.drawString("Loading", cx + 1, barY - 2 - 5 + 1, Graphics.HCENTER | Graphics.BOTTOM);
      g.setColor(0xFF7722);
      g.drawString("Loading", cx, barY - 2 - 5, Graphics.HCENTER | Graphics.BOTTOM);
      // frame around the progress bar
      g.setColor(0x0);
      g.drawRect((cx - 40) - 1 - 2, (barY - 1) - 1 - 2, 85, 7);
      g.setColor(0x777777);
      g.drawRect((cx - 40) - 1 - 1, (barY - 1) - 1 - 1, 83, 5);
    }

    g.setColor(0x111111);
    g.fillRect((cx - 40) - 1, (barY - 1) - 1, 82, 4);

    // The 20px highlight slides from -20 to 80 and is clipped to 0..80. Example: -5 gives x 0 and
    // width 15, and 70 gives x 70 and width 10.
    int progX = loadingProgress;
    int progW = 20;
    if (loadingProgress < 0) {
      progX = 0;
      progW = 20 + loadingProgress;
    } else if (loadingProgress > 60) {
      progW = 20 - (loadingProgress - 60);
    }
    g.setColor(0xFFFFFF);
    g.fillRect(cx - 40 + progX, barY - 1, progW, 2);
    // One step per paint; a full sweep takes 101 frames.
    loadingProgress++;
    if (loadingProgress > 80) {
      loadingProgress = -20;
    }
  }

  private void updateObstacles() {
    // update player car physics
    player.update(keysDown);

    for (int i = 0; i < obstacleCount; i++) {
      int segDiff = obstacles[i].segment - player.segment;

      // check if AI car is in the same segment or close ahead
      boolean inRange = (segDiff >= -1 && segDiff <= 3 && obstacles[i].direction == 1)
          || (segDiff >= 0 && segDiff <= 4 && obstacles[i].direction == -1);

      if (inRange) {
        // The true argument marks a near car; far cars get update(false) below.
        obstacles[i].update(true);

        // check the car's lane side against the player's side
        boolean opposite = (player.steerLeft && obstacles[i].lane >= 2)
            || (!player.steerLeft && obstacles[i].lane < 2);

        // check if AI is in the segment where player can hit it
        boolean inCollisionSegment = ((segDiff == 0 || segDiff == 1) && obstacles[i].direction == 1)
            || ((segDiff == 1 || segDiff == 2) && obstacles[i].direction == -1);

        // verify they are at nearly the same height
        boolean sameTrack = Math.abs(player.trackPos[1] - obstacles[i].trackPoint[1]) < 1.2F;

        if (opposite && inCollisionSegment && sameTrack) {
          // trackPoint[3] is read as progress within the car's segment; it is mapped onto the
          // player's scale below.
          float aiProgress = obstacles[i].trackPoint[3];

          // normalize progress for direction
          if (obstacles[i].direction == -1) {
            // Oncoming cars measure progress the other way along the segment.
            aiProgress = 1.0F - aiProgress;
          }

          // offset progress for specific segment transitions
          if ((segDiff == 1 && obstacles[i].direction == 1)
              || (segDiff == 2 && obstacles[i].direction == -1)) {
            // A car one segment ahead, or two for oncoming cars, is shifted by 1 so both sit on
            // the player's scale. Example: player 0.95, AI 0.05 one segment ahead becomes 1.05, a
            // difference of 0.10, which is below 0.12.
            aiProgress += 1.0F;
          }

          // check if player is close enough to AI in progress space
          if (Math.abs(player.trackPos[3] - aiProgress) < 0.12F) {
            // collision detected - resolve it
            resolveCollision(player, obstacles[i], true);
          }
        }

        obstacles[i].canChangeLane = true;
      } else {
        obstacles[i].canChangeLane = false;
        obstacles[i].update(false);
      }
    }

    // apply final physics transforms
    player.updateTransforms();
  }

  private void resolveCollision(Car2 player, Car car, boolean allowStart) {
    // calculate AI car's offset from its track center
    float trackOffset = (float) Math.sqrt(
        (car.position[0] - car.trackPoint[0]) * (car.position[0] - car.trackPoint[0])
            + (car.position[2] - car.trackPoint[2]) * (car.position[2] - car.trackPoint[2]));

    // check if player is on the same lane (similar offset from track center)
    boolean sameLane = Math.abs((float) Math.sqrt(player.distanceSq) - trackOffset) < 2.0F;
    if (!sameLane) {
      return;
    }

    // calculate horizontal distance between player and AI
    float horizDist = (float) Math.sqrt(
        (player.pos[0] - car.position[0]) * (player.pos[0] - car.position[0])
            + (player.pos[2] - car.position[2]) * (player.pos[2] - car.position[2]));

    // check if cars are close enough to collide
    if (horizDist >= 2.0F + car.radius) {
      return;
    }

    // calculate push-back vector along the straight line between cars
    float overlapDist = (2.0F + car.radius) - horizDist;
    float dx = (player.pos[0] - car.position[0]) * overlapDist / horizDist;
    float dz = (player.pos[2] - car.position[2]) * overlapDist / horizDist;

    // push player back by half of the overlap distance (partial collision resolution)
    player.posX += dx / 2.0F;
    // pos[2] holds -posZ, so z corrections flip sign when written to posZ.
    player.posZ -= dz / 2.0F;

    // calculate surface normal perpendicular to the line between cars
    float normalX = -(player.pos[2] - car.position[2]);
    float normalZ = player.pos[0] - car.position[0];
    float normalLen = (float) Math.sqrt(normalX * normalX + normalZ * normalZ);
    // In posX/posZ terms the separation is (dx, -dz); dividing x by -normalLen makes (unitX,
    // unitZ) perpendicular to it.
    float unitX = normalX / -normalLen;
    float unitZ = normalZ / normalLen;

    // project velocity onto the normal for bounce effect
    float velocityAlongNormal = player.velX * unitX + player.velZ * unitZ;
    float bodyX = unitX * velocityAlongNormal;
    float bodyZ = unitZ * velocityAlongNormal;

    // apply bounce velocity
    player.velX = bodyX;
    player.velZ = bodyZ;

    // update player position
    player.pos[0] = player.posX;
    // Keeps pos in step with posX/posZ now rather than waiting for the next update.
    player.pos[2] = -player.posZ;

    // start game on first collision if requested
    if (allowStart) {
      startGame();
    }
  }

  public final void startGame() {
    // notify the host once, when the race starts
    if (awaitingStart) {
      // Cleared first so later collisions never notify the host again.
      awaitingStart = false;
      host.onRaceStart();
    }
  }

  // first call spawns the thread that builds the scene and then runs the main loop;
  // the spawned thread builds the scene
  public final void run() {
    // The first caller starts the loader thread and then runs the main loop forever; the loader
    // thread sees started true and goes straight to initScene.
    if (!started) {
      started = true;
      new Thread(this).start();
      while (true) {
        // On the first pass lastTickTime is 0, so the int cast of the full clock value can wrap to
        // any value, including negative.
        frameDeltaMs = (int) (System.currentTimeMillis() - lastTickTime);
        lastTickTime = System.currentTimeMillis();
        // time step scaled from frame time, clamped
        timeScale = frameDeltaMs * 0.0014F;
        if (timeScale > 1.0F) {
          timeScale = 1.0F;
        } else if (timeScale < 1.0E-7F) {
          // The lower clamp keeps the step positive even for zero or negative deltas.
          timeScale = 1.0E-7F;
        }

        // exponential moving average of the frame time
        frameTimeSmoothed += ((frameDeltaMs - frameTimeSmoothed) * 0.05F);
        if (frameTimeSmoothed < 0.0F) {
          // Guards against the wrapped first delta driving the average negative.
          frameTimeSmoothed = 0.0F;
        }

        // open or close the menu on request
        if (state == 2 || state == 4) {
          if (restartRequested) {
            restartRequested = false;
            prepareOverlay();
          }
        }

        if (state == 2) {
          // player car above the track at high speed
          if (!recovering && player.pos[1] - player.trackPos[1] > 1.0F
              && player.speed * 3.0F > 120.0F) {
            recovering = true;
            speedBurst = 3 + (int) (GeometryHelper.random() * 7.0F);

            int targetSeg = player.segment + 1;
            if (targetSeg >= segmentCount) {
              targetSeg -= segmentCount;
            }

            // pick the edge near the player's side when close to the track edge, else the middle
            float respawnFrac = 0.5F;
            // distanceSq below 40 is a lateral offset under about 6.3 units.
            if (player.distanceSq < 40.0F) {
              respawnFrac = player.steerLeft ? 0.9F : 0.1F;
            }

            // target position on the next segment
            targetX = interpolateByFraction(0, targetSeg, respawnFrac);
            targetY = interpolateByFraction(1, targetSeg, respawnFrac);
            targetZ = interpolateByFraction(2, targetSeg, respawnFrac);
          } else if (recovering && player.pos[1] == player.trackPos[1]) {
            // player back on track
            recovering = false;
          } else if (seekingTarget) {
            float dx = player.pos[0] - targetX;
            float dz = player.pos[2] - targetZ;
            // 200 is a horizontal distance of about 14.1 units.
            if ((dx * dx + dz * dz) > 200.0F) {
              // recalculate target position
              int targetSeg = player.segment + 1;
              if (targetSeg >= segmentCount) {
                targetSeg -= segmentCount;
              }

              float respawnFrac = 0.5F;
              if (player.distanceSq < 40.0F) {
                respawnFrac = player.steerLeft ? 0.9F : 0.1F;
              }

              targetX = interpolateByFraction(0, targetSeg, respawnFrac);
              targetY = interpolateByFraction(1, targetSeg, respawnFrac);
              targetZ = interpolateByFraction(2, targetSeg, respawnFrac);
              seekingTarget = false;
            }
          }

          // while in the air, slow time down depending on the height above the track
          if (recovering) {
            // Example: 1 unit above the track divides the step by 4, 2 units divides it by 7.
            float recoverySlowdown = 1.0F + (player.pos[1] - player.trackPos[1]) * 3.0F;
            timeScale /= recoverySlowdown;
          }

          // Runs after the timeScale adjustment so it sees the slowed step.
          updateObstacles();
          camera.update(player.pos);

        } else if (state == 4) {
          // Under the lock keyPressed takes, so a press between handling and reset is not lost.
          synchronized (this) {
            if (pendingMenuAction != 0) {
              menu.handleInput(pendingMenuAction);
              pendingMenuAction = 0;
            }
          }

          if (menu.done) {
            // menu item chosen
            if (menu.selection == 1) {
              // Raising the request closes the menu on the next pass through prepareOverlay.
              restartRequested = true;
            } else if (menu.selection == 0) {
              host.exitGame();
            }
          }
        }

        synchronized (this) {
          paintPending = true;
          // paint is synchronized, so it cannot run until wait() below releases this monitor.
          repaint();

          // wait until paint() clears paintPending and calls notifyAll()
          try {
            // Loops rather than waiting once, so a wakeup before paint has cleared the flag does
            // not end the wait.
            while (paintPending) {
              wait();
            }
          } catch (Exception ex) {
            System.out.println("MainLoop: " + ex);
          }
        }

      }
    }

    // Reached only by the spawned thread; state stays 0 until initScene sets it to 2.
    initScene();
  }

}
