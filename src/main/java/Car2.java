import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;

/**
 * One car: arcade physics in a physics space whose Z is the negated world Z, tracking of a closed
 * loop of track segments, and placement of its meshes.
 */
public final class Car2
{
    private boolean onGround = false;
    private int frameCount = 0;          // Counts the first update ticks
    
    // Enables the off-road handling and the suspension spring
    public boolean enabled = true;

    // Which side of the current segment the car is on
    public boolean steerLeft = false;

    // --- M3G Graphics and Visuals ---
    public Mesh bodyMesh = null;
    public Mesh frontLeftWheel = null;
    public Mesh frontRightWheel = null;
    public Mesh rearLeftWheel = null;
    public Mesh rearRightWheel = null;
    public Mesh shadowMesh = null;
    private Group guide;
    public RaceCanvas track;
    public Group root = new Group();
    public Group chassis = null;

    // Control state: [0] boost/shift up, [1] brake, [2] steer left, [3] steer right
    private boolean[] keys = new boolean[6];

    // Physics Constants
    private boolean crashed = false;      // True while the car slides or is off the road
    private float maxSteer = 0.12f;        // Maximum steering angle allowed
    private float trackWidth = 1.85f;       // Distance between left and right wheels
    private float travelScale = 2.3f;     // Divisor for the pitch response
    private float gain = 5f;            // Divisor for pitch and roll responses
    private float steerRate = 1.2f;        // Speed of steering input reaction
    private float throttleRate = 1.2f;     // Speed of throttle input reaction
    private int maxGear = 4;              // Maximum gear available
    public float maxSpeed = 60.0f;        // Speed scale for the gear ratios
    private float wheelSpin = 0;
    private float baseSpeed = 0.06F;      // Base driving speed multiplier
    private float boostSpeed = 0.21f;     // Peak boost speed multiplier
    public boolean boosting = false;      // Current boost status
    private float speedFactor = baseSpeed; // Current dynamic speed multiplier
    private float friction = 0.5f;        // Rolling resistance
    private float[] limitX = {20, 10};    // Longitudinal force limits (On-Road, Off-Road)
    private float[] limitY = {20, 15};    // Lateral force limits (On-Road, Off-Road)
    private float[] limitZ = {10, 5};     // Yaw acceleration limits (On-Road, Off-Road)
    private int limitMode = 0;            // Active limit state (0=On-Road, 1=Off-Road)
    public float boostLean = 0.0f;         // Boost effect amount, eased toward the boost level
    private float halfLength = 1.25f;        // Car physics length (1/2 length)
    private float inertia = 4;           // Car's resistance to spin (rotational inertia)
    public float power = 8000;            // Scales throttle into rpm
    private float rollRate = 3.5f;          // Speed of body roll input reaction
    private float pitchRate = 2.0f;         // Speed of pitch response damping
    private float pitch = 0;              // Current forward/back tilt angle (radians)
    private float roll = 0;               // Current left/right tilt angle (radians)
    private float throttle = 0;           // Current driver throttle input (0.1 - 1.0 once driving)
    private float brakeAmount = 0;        // Current braking force applied (0.0 - 1.0)
    private float steering = 0;           // Current steering angle applied (radians)
    public float speed = 0;               // Current car speed
    public float rpm = 0;                 // Current engine RPM estimate (Arbitrary units)
    public float posX = 0;                // X position in physics space
    public float posZ = 0;                // Z position in physics space
    private float heading = 0;            // Heading/yaw direction of the car body (radians)
    private float yawRate = 0;            // Angular velocity of the car rotation
    public float velX = 0;               // X component of current 2D velocity
    public float velZ = 0;               // Z component of current 2D velocity
    public int gear = 0;                 // Current gear state
    private float[] gearRatios = {-0.3f, 0.0f, 0.3f, 0.566f, 0.8f, 1};

    // Status Flags
    public boolean offRoad = false;       // Far off the track and being pushed back
    public boolean skidding = false;      // Off the road

    // Track Project Data
    public float distanceSq = 0.0f;       // Squared distance from the closest point on the track centerline
    public float[] trackPos = { 0, 0, 0, 0 }; // Projected point on track [X, Y, Z, Alpha blend factor]
    private float verticalVel = 0;        // Current vertical bouncing velocity (for suspension)
    private float bounce = 0.5f;            // Push-back factor when far off the track
    public int segment = 0;              // Index of the current active spline segment

    // Transformation Data
    public float[] pos = { 0, 0, 0 };     // Current 3D world position [X, Y, Z]
    public float sinHeading = 0;          // Sine of the current heading angle
    public float cosHeading = 0;          // Cosine of the current heading angle
    public float[] prevPos = { 0, 0, 0 }; // Position from the last simulation tick
    public float wheelAngle = 0;          // Grows while the corner meshes are shown

    /**
     * Builds the car meshes and adds them to owner.world; needs owner.shadowModel and the model and
     * image resources.
     */
    public Car2( RaceCanvas owner )
    {
        this.track = owner;

        // Optional guide object between the car and its track projection
        if(owner.trackDirty)
        {
            guide = GeometryHelper.createGroup();
            owner.world.addChild( guide );
        }

        // Load the main car model data file
        try
        {
            chassis = (Group) Loader.load( owner.loadModelBytes( "/car.dat" ), 0 )[0];
        }
        catch( Exception e )
        {
            System.out.println( "Loader: " + e );
        }

        // Isolate the body mesh and set its face culling
        bodyMesh = (Mesh) chassis.find( 19 );
        // Both faces of the body are drawn.
        bodyMesh.getAppearance( 0 ).getPolygonMode().setCulling( PolygonMode.CULL_NONE );

        // Reuse the first texture coordinates for the second texture unit
        float[] scaleFactor = new float[3];
        VertexArray uvArray = bodyMesh.getVertexBuffer().getTexCoords( 0, scaleFactor );
        bodyMesh.getVertexBuffer().setTexCoords( 1, uvArray, 0.00004f, scaleFactor );

        // Load the second body texture
        Image2D carImg = null;
        try
        {
            carImg = new Image2D( Image2D.RGB, owner.loadImage( "/r.dat" ) );
        }
        catch( Exception e )
        {
            System.out.println( e );
        }
        Texture2D carTexture = new Texture2D( carImg );
        // The second texture is added onto the first.
        carTexture.setBlending( Texture2D.FUNC_ADD );
        carTexture.setWrapping( Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT );
        bodyMesh.getAppearance( 0 ).setTexture( 1, carTexture );

        // Add model assets into transformation hierarchy
        root.addChild( chassis );

        // Create ground blob shadow mesh layer
        shadowMesh = (Mesh) owner.shadowModel.shadowMesh.duplicate();
        chassis.addChild( shadowMesh );
        shadowMesh.setTranslation( 0, -0.45f, 0 );
        shadowMesh.setScale( 1.45891F, 1, 3.0780776f );

        // Four copies of the skid mesh, placed at the car's corners
        frontLeftWheel = (Mesh) owner.shadowModel.skidMesh.duplicate();
        frontRightWheel = (Mesh) frontLeftWheel.duplicate();
        rearLeftWheel = (Mesh) frontLeftWheel.duplicate();
        rearRightWheel = (Mesh) frontLeftWheel.duplicate();

        // Add the corner meshes and the car to the world
        owner.world.addChild( frontLeftWheel );
        owner.world.addChild( frontRightWheel );
        owner.world.addChild( rearLeftWheel );
        owner.world.addChild( rearRightWheel );
        owner.world.addChild( root );
    }

    // Master frame execution entry point
    public final void update( boolean[] controls )
    {
        // Save previous frame position
        prevPos[0] = pos[0];
        prevPos[1] = pos[1];
        prevPos[2] = pos[2];

        // keys is the caller's array; indices 0 to 3 are read.
        keys = controls;

        // Engage boost configuration if conditions are met
        if(keys[0] && gear > 1 && !onGround)
        {
            speedFactor = boostSpeed;
        }

        // Smoothly cool down boost factor back to normal baseline
        if(speedFactor > baseSpeed + 0.001f)
        {
            // Decays 10 percent per unit of timeScale; the 0.001 margin lets the decay end, since
            // it only approaches baseSpeed.
            speedFactor -= speedFactor * 0.1f * track.timeScale;
            boosting = true;
        }
        else
            boosting = false;

        // Ease the boost effect amount toward the current boost level
        boostLean = boosting ? boostLean + ( ( speedFactor - baseSpeed ) * 12 - boostLean ) * track.timeScale : 0;

        // Read the controls unless the car is in the air
        if(!onGround) updateControls();

        // Process mechanical components
        updatePhysics();

        // Sync logic position variables
        pos[0] = posX;
        pos[2] = -posZ;
    }

    // Follows the car along the track segments and resolves off-road and height
    private void followTrack( float x, float z )
    {
        trackPos = projectOntoSegment( x, z, segment, true );

        // Move to the next or previous segment when the projection leaves this one
        if(trackPos[3] >= 1 || trackPos[3] < 0)
        {
            float nextX = 0, nextY = 0, nextZ = 0, prevX = 0, prevY = 0, prevZ = 0;

            // Crossed the segment end moving forward
            if(trackPos[3] >= 1)
            {
                // The overflow carries over as the fraction on the new segment; at most one
                // segment is crossed per tick.
                trackPos[3] -= 1;
                segment++;
                // Segment indices wrap both ways, so the track is a closed loop.
                if(segment >= track.segmentCount) segment = 0;

                prevX = track.getBasePoint( 0, segment );
                prevY = track.getBasePoint( 1, segment );
                prevZ = track.getBasePoint( 2, segment );

                if(segment + 1 < track.segmentCount)
                {
                    nextX = track.getBasePoint( 0, segment + 1 );
                    nextY = track.getBasePoint( 1, segment + 1 );
                    nextZ = track.getBasePoint( 2, segment + 1 );
                }
                else
                {
                    nextX = track.getBasePoint( 0, 0 );
                    nextY = track.getBasePoint( 1, 0 );
                    nextZ = track.getBasePoint( 2, 0 );
                }
            }
            // Crossed the segment start moving backward
            else
            {
                trackPos[3] += 1;
                segment--;
                if(segment < 0) segment = track.segmentCount - 1;

                prevX = track.getBasePoint( 0, segment );
                prevY = track.getBasePoint( 1, segment );
                prevZ = track.getBasePoint( 2, segment );

                if(segment + 1 < track.segmentCount)
                {
                    nextX = track.getBasePoint( 0, segment + 1 );
                    nextY = track.getBasePoint( 1, segment + 1 );
                    nextZ = track.getBasePoint( 2, segment + 1 );
                }
                else
                {
                    nextX = track.getBasePoint( 0, 0 );
                    nextY = track.getBasePoint( 1, 0 );
                    nextZ = track.getBasePoint( 2, 0 );
                }
            }

            // Interpolate crossing coordinate position
            trackPos[0] = prevX + ( nextX - prevX ) * trackPos[3];
            trackPos[1] = prevY + ( nextY - prevY ) * trackPos[3];
            trackPos[2] = prevZ + ( nextZ - prevZ ) * trackPos[3];

            // Place the two marker pairs on the next segments, facing the car
            for(int mk = 0; mk < 4; mk += 2)
            {
                // look is one and then two segments ahead, wrapped past the last segment; each
                // pass fills markerTransforms mk and mk + 1.
                int look = segment + mk / 2 + 1;
                if(look >= track.segmentCount) look -= track.segmentCount;

                nextX = track.interpolateByFraction( 0, look, 0 );
                nextY = track.interpolateByFraction( 1, look, 0 );
                nextZ = track.interpolateByFraction( 2, look, 0 );

                float[] mMat = GeometryHelper.buildTransform( nextX, nextY, nextZ,
                        pos[0], track.interpolateByFraction( 1, look, 0 ), pos[2],
                        0.0f, 1.0f, 0.0f, 2.7f, 7.5f, 1.0f );
                track.markerTransforms[mk].set( mMat );

                prevX = track.interpolateByFraction( 0, look, 1 );
                prevY = track.interpolateByFraction( 1, look, 1 );
                prevZ = track.interpolateByFraction( 2, look, 1 );
                mMat = GeometryHelper.buildTransform( prevX, prevY, prevZ, pos[0],
                        track.interpolateByFraction( 1, look, 1 ), pos[2],
                        0.0f, 1.0f, 0.0f, -2.7f, 7.5f, 1.0f );
                track.markerTransforms[mk + 1].set( mMat );
            }

            if(track.recovering) track.seekingTarget = true;
        }

        // Compute proximity gap matching squared distances to path centerline
        distanceSq = ( x - trackPos[0] ) * ( x - trackPos[0] ) + ( z - trackPos[2] ) * ( z - trackPos[2] );
        offRoad = false;
        skidding = false;

        // Off the road: slow down
        if(distanceSq > 100 & enabled)
        {
            skidding = true;
            crashed = true;

            // Off-road colour for the corner meshes
            track.shadowModel.skidMesh.getVertexBuffer().setDefaultColor( -16768512 );

            // Slow vector friction values on obstacle impact
            velX -= velX * track.timeScale * 0.4F;
            velZ -= velZ * track.timeScale * 0.4F;

            // Far off the track: spin the car and push it back
            if(distanceSq > 400)
            {
                if(steerLeft)
                {
                    yawRate -= 3.63f * track.timeScale;
                    heading -= 0.91f * track.timeScale;
                }
                else
                {
                    yawRate += 3.63f * track.timeScale;
                    heading += 0.91f * track.timeScale;
                }
                offRoad = true;

                // Push back toward the centreline
                float rebX = ( trackPos[0] - x ) * ( 1 - 400 / distanceSq ) * bounce;
                float rebZ = ( trackPos[2] - z ) * ( 1 - 400 / distanceSq ) * bounce;

                // Reproject post-collision velocities along track segments, wrapping past the last one
                int next = segment + 1 < track.segmentCount ? segment + 1 : 0;
                float fwdX = track.getBasePoint( 0, next ) - track.getBasePoint( 0, segment );
                float fwdZ = track.getBasePoint( 2, next ) - track.getBasePoint( 2, segment );
                float pLen = (float)Math.sqrt( fwdX * fwdX + fwdZ * fwdZ );

                // Keep only the velocity along the segment
                float dot = ( ( velX * ( fwdX /= -pLen ) ) + ( velZ * ( fwdZ /= pLen ) ) );
                velX = fwdX * dot;
                velZ = fwdZ * dot;

                // Apply movement boundaries
                posX += rebX;
                // Subtracted because world Z is the negated physics Z.
                posZ -= rebZ;
            }
            limitMode = 1;
        }
        else
        {
            // On-road colour for the corner meshes
            track.shadowModel.skidMesh.getVertexBuffer().setDefaultColor( -13421773 );
            limitMode = 0;
        }

        // Resolve vertical alignments with elastic spring responses
        if(enabled)
        {
            // Below the track the spring pushes up by 30 per unit of sinking and the car snaps
            // onto the surface; above it a pull of 12 applies.
            pos[1] += verticalVel * track.timeScale;
            if(pos[1] < trackPos[1])
            {
                verticalVel += 30 * ( trackPos[1] - pos[1] ) * track.timeScale;
                pos[1] = trackPos[1];
                onGround = false;
            }
            else
            {
                verticalVel -= 12 * track.timeScale;
                onGround = true;
            }
            // Damps the vertical speed by 40 percent per unit of timeScale in both cases.
            verticalVel -= verticalVel * 0.4f * track.timeScale;
        }
        else
        {
            // Without the spring: land on the track and damp, or fall
            pos[1] += verticalVel * track.timeScale;
            if(pos[1] < trackPos[1])
            {
                pos[1] = trackPos[1];
                // Without the spring, landing only damps the vertical speed and never bounces
                // upward.
                verticalVel -= verticalVel * 0.75f * track.timeScale;
            }
            else
                verticalVel -= 9 * track.timeScale;
        }
    }

    // Projects a point onto a segment; returns [x, y, z, fraction along the segment]
    private float[] projectOntoSegment( float x, float z, int segment, boolean updateSide )
    {
        float nextX = 0, nextY = 0, nextZ = 0;

        // End point of the segment, wrapping to the first point
        if(segment + 1 < track.segmentCount)
        {
            nextX = track.getBasePoint( 0, segment + 1 );
            nextY = track.getBasePoint( 1, segment + 1 );
            nextZ = track.getBasePoint( 2, segment + 1 );
        }
        else
        {
            nextX = track.getBasePoint( 0, 0 );
            nextY = track.getBasePoint( 1, 0 );
            nextZ = track.getBasePoint( 2, 0 );
        }

        // Segment direction and point offset from its start
        float dx = nextX - track.getBasePoint( 0, segment );
        float dz = nextZ - track.getBasePoint( 2, segment );
        float relZ = z - track.getBasePoint( 2, segment );
        float relX = x - track.getBasePoint( 0, segment );
        float dot = ( relX * dx + relZ * dz );
        float lenSq = ( dx * dx + dz * dz );

        // Record which side of the segment the point lies on
        if(updateSide) steerLeft = dx * relZ - relX * dz > 0;

        // Build output projection data structure
        float[] proj = new float[4];
        // Fraction along the segment: below 0 before its start, 1 or more past its end;
        // followTrack changes segment on these.
        proj[3] = dot / lenSq;
        proj[0] = track.getBasePoint( 0, segment ) + proj[3] * dx;
        // Height follows the same fraction between the two base points.
        proj[1] = track.getBasePoint( 1, segment ) + proj[3] * ( nextY - track.getBasePoint( 1, segment ) );
        proj[2] = track.getBasePoint( 2, segment ) + proj[3] * dz;
        return proj;
    }

    // Translates active state dynamics into drawable transformation matrices
    public final void updateTransforms()
    {
        // The corner meshes move only while the car slides and onGround is false; otherwise they
        // stay put and wheelAngle resets.
        if(crashed && !onGround)
        {
            // Base transform for the corner meshes
            float[] vTransform = GeometryHelper.buildTransform( pos[0], pos[1], pos[2], prevPos[0], prevPos[1], prevPos[2], 0, 1, 0, 0.100F, 1, -wheelAngle );
            float vectX = 0, vectZ = 0;
            float baseX = vTransform[3], baseZ = vTransform[11];
            // Front corners sit 1.25 - 0.2 = 1.05 ahead, rear corners the full 1.25 behind;
            // sideways 1.85 / 2 - 0.2 = 0.725 either side.
            float ofsZ = halfLength - 0.2f, ofsX = trackWidth / 2 - 0.200F;
            float rX, rZ;

            // Front-left corner
            rX = ofsX;
            rZ = ofsZ;
            // Rotates the corner offset by the heading; its Z is subtracted below because world Z
            // is the negated physics Z.
            vectX = rX * cosHeading - -rZ * -sinHeading;
            vectZ = -rZ * cosHeading + rX * -sinHeading;
            vTransform[3] = baseX + vectX;
            vTransform[11] = baseZ - vectZ;
            Transform tf = new Transform();
            tf.set( vTransform );
            frontLeftWheel.setTransform( tf );

            // Front-right corner
            rX = -ofsX;
            rZ = ofsZ;
            vectX = rX * cosHeading - -rZ * -sinHeading;
            vectZ = -rZ * cosHeading + rX * -sinHeading;
            vTransform[3] = baseX + vectX;
            vTransform[11] = baseZ - vectZ;
            tf = new Transform();
            tf.set( vTransform );
            frontRightWheel.setTransform( tf );

            // Rear-left corner
            rX = ofsX;
            rZ = -halfLength;
            vectX = rX * cosHeading - -rZ * -sinHeading;
            vectZ = -rZ * cosHeading + rX * -sinHeading;
            vTransform[3] = baseX + vectX;
            vTransform[11] = baseZ - vectZ;
            tf = new Transform();
            tf.set( vTransform );
            rearLeftWheel.setTransform( tf );

            // Rear-right corner
            rX = -ofsX;
            rZ = -halfLength;
            vectX = rX * cosHeading - -rZ * -sinHeading;
            vectZ = -rZ * cosHeading + rX * -sinHeading;
            vTransform[3] = baseX + vectX;
            vTransform[11] = baseZ - vectZ;
            tf = new Transform();
            tf.set( vTransform );
            rearRightWheel.setTransform( tf );

            wheelAngle += 4.09f * track.timeScale;
        }
        else
            wheelAngle = 0;

        // Position the drop-shadow projection relative to orientation
        shadowMesh.setTranslation( -cosHeading * 0.17f, -0.45f - ( pos[1] - trackPos[1] ), sinHeading * 0.17f );

        if(track.trackDirty)
        {
            // Stretch the guide object from the track projection to the car
            float[] tf = GeometryHelper.buildTransform( trackPos[0], trackPos[1], trackPos[2], pos[0], pos[1], pos[2], 1, 0, 0, 1, 1, (float)Math.sqrt( ( pos[0] - trackPos[0] ) * ( pos[0] - trackPos[0] ) + ( pos[1] - trackPos[1] ) * ( pos[1] - trackPos[1] ) + ( pos[2] - trackPos[2] ) * ( pos[2] - trackPos[2] ) ) );
            Transform guideTransform = new Transform();
            guideTransform.set( tf );
            guide.setTransform( guideTransform );
        }

        // Dynamic look-ahead position calculations matching upcoming segments
        int seg = segment + 1;
        if(seg >= track.segmentCount) seg = 0;
        int nextSeg = seg + 1;
        if(nextSeg >= track.segmentCount) nextSeg = 0;

        // Point at the same fraction on the next segment, relative to the current projection: the
        // track direction ahead.
        float[] offset = { track.getBasePoint( 0, seg ) + ( track.getBasePoint( 0, nextSeg ) - track.getBasePoint( 0, seg ) ) * trackPos[3] - trackPos[0],
                track.getBasePoint( 1, seg ) + ( track.getBasePoint( 1, nextSeg ) - track.getBasePoint( 1, seg ) ) * trackPos[3] - trackPos[1],
                track.getBasePoint( 2, seg ) + ( track.getBasePoint( 2, nextSeg ) - track.getBasePoint( 2, seg ) ) * trackPos[3] - trackPos[2] };

        // Compile local transformations for body meshes 
        float[] mMat = GeometryHelper.buildTransform( 0, 0, 0, offset[0], offset[1], offset[2], 0, 1, 0, 1, 1, 1 );
        Transform modelTransform = new Transform();
        modelTransform.set( mMat );
        root.setTransform( modelTransform );

        // Combines the heading with the angle of the track direction ahead; deg is reused below
        // for the texture matrix.
        float deg = (float)Math.toDegrees( -heading - Math.PI - GeometryHelper.atan2( offset[0], offset[2] ) );
        chassis.setOrientation( deg, 0, 1, 0 );
        // In M3G the translation is kept apart from the transform set above, so both apply.
        root.setTranslation( pos[0], pos[1], pos[2] );

        bodyMesh.setOrientation( (float)Math.toDegrees( pitch ), 1, 0, 0 ); // Apply vertical pitch angle
        if(skidding)
            roll += 0.07f * ( GeometryHelper.random() - 0.5f );
        bodyMesh.postRotate( (float)Math.toDegrees( roll ), 0, 0, -1 );         // Apply banking/roll

        // Texture matrix for the second body texture: the car's rotation without translation
        Transform tempTransform = new Transform();
        this.root.getCompositeTransform( tempTransform );
        float[] transformMatrix = new float[16];
        tempTransform.get( transformMatrix );
        // Transform.get fills row-major, so elements 3, 7 and 11 are the translation; clearing
        // them keeps only rotation and scale.
        transformMatrix[11] = 0;
        transformMatrix[7] = 0;
        transformMatrix[3] = 0;
        tempTransform.set( transformMatrix );

        // Rotate the texture with the distance travelled
        wheelSpin += speed * track.timeScale * 0.45f;
        // speed is never negative, so only the upper wrap is needed.
        if(wheelSpin > 360) wheelSpin -= 360;

        tempTransform.postRotate( wheelSpin, 0, 0, 1 );
        tempTransform.postRotate( deg, 0, 1, 0 );

        bodyMesh.getAppearance( 0 ).getTexture( 1 ).setTransform( tempTransform ); // Apply to the body's second texture

        if(offRoad)
            track.startGame();
        else
            track.awaitingStart = true;
    }

    /**
     * Sets the world position; posZ keeps the negated Z.
     */
    public final void setPosition( float x, float y, float z )
    {
        pos[0] = x;
        pos[1] = y;
        pos[2] = z;
        posX = pos[0];
        posZ = -pos[2];
    }

    // Integrates the car dynamics for one tick
    private void updatePhysics()
    {
        float carAvel = 0, turn = 0, wheelPower = 0, sideFriction = 0, push = 0, tilt = 0, col = 0, yawForce = 0;

        // Real-time orientation baseline calculations
        sinHeading = (float)Math.sin( heading );
        cosHeading = (float)Math.cos( heading );

        // Angle between the velocity direction and the heading
        carAvel = (float)( ( velZ > 1e-7f )
                           ? GeometryHelper.atan( velX / velZ )
                           : ( ( velZ < -1e-7f )
                               ? Math.PI + GeometryHelper.atan( velX / velZ )
                               : Math.PI / 2 * sign( velX ) ) ) - heading;

        // Speed split into lateral and forward parts relative to the car
        speed = (float)Math.sqrt( velX * velX + velZ * velZ );
        // push is the sideways speed and tilt the forward speed, both relative to the car body.
        push = -speed * (float)Math.sin( carAvel );
        tilt = speed * (float)Math.cos( carAvel );

        // Drive force from the gear and throttle
        float turnForce;
        if(gear == 0) // Neutral
        {
            wheelPower = 0;
            turnForce = throttle;
        }
        else
        {
            // gearRatios is indexed by gear + 1, so gear runs from -1 (ratio -0.3) to maxGear 4
            // (ratio 1). Example: fourth gear at full throttle targets 1 * 60 * 1 = 60.
            wheelPower = gearRatios[gear + 1] * maxSpeed * throttle;   // Target speed for this gear and throttle
            turn = ( wheelPower - tilt ) * speedFactor;
            // Dividing by the squared ratio makes low gears pull harder: first gear (0.3)
            // multiplies the drive force by about 11, fourth gear by 1.
            turn /= GeometryHelper.nonZero( gearRatios[gear + 1] * gearRatios[gear + 1] );
            // Engine load is forward speed over target speed times throttle: at half the target
            // speed it is half the throttle.
            turnForce = throttle * Math.abs( tilt / wheelPower );             // Engine load from current versus target speed
        }

        // Rolling resistance and brake against the forward motion
        turn -= ( friction + brakeAmount / track.timeScale ) * sign( tilt );
        // Lateral force from steering and sideways slip
        sideFriction = ( -tilt * steering * halfLength / inertia - push ) / track.timeScale;

        if(Math.abs( sideFriction ) > limitY[limitMode])
        {
            sideFriction = limitY[limitMode] * sign( sideFriction );
            // While sliding, the engine load moves halfway toward the throttle.
            turnForce = ( throttle + turnForce ) * 0.5f;
            crashed = true;
        }
        else
            crashed = false;

        // Limit the longitudinal force
        if(Math.abs( turn ) > limitX[limitMode])
        {
            turn = limitX[limitMode] * sign( turn );
            turnForce = ( throttle + turnForce ) * 0.5f;
        }

        // Clamp engine load and ease rpm toward it
        if(turnForce < 0.07f)
            turnForce = 0.07f;
        else if(turnForce > 1.2f)
            turnForce = 1.2f;
        // rpm eases toward turnForce * power, so after the clamp it settles between 560 and 9600.
        // The weight timeScale * 8 has to stay at or below 1, or rpm overshoots.
        rpm = turnForce * power * track.timeScale * 8 + rpm * ( 1 - track.timeScale * 8 );

        // Yaw acceleration from steering, current yaw rate and throttle
        col = gear == 0 ? 0 : 2f / GeometryHelper.nonZero( Math.abs( gearRatios[gear + 1] ) * maxSpeed );
        yawForce = steering * tilt / GeometryHelper.nonZero( inertia ) - yawRate;
        yawForce += push * this.throttle * col;
        // As with the lateral force, dividing by timeScale lets the yaw rate reach its target in
        // one tick unless the limit below cuts it.
        yawForce /= track.timeScale;

        // Limit the yaw acceleration, less at higher speed
        carAvel = limitZ[limitMode] * ( maxSpeed - tilt ) / GeometryHelper.nonZero( maxSpeed );
        if(Math.abs( yawForce ) > carAvel) yawForce = sign( yawForce ) * carAvel;

        // Ease body pitch and roll toward the forces
        wheelPower = track.timeScale * pitchRate;
        // At the longitudinal limit the pitch target is 1 / (5 * 2.3), about 0.087 rad; the roll
        // target at the lateral limit is 1 / (5 * 1.85), about 0.108 rad. Both weights must stay
        // at or below 1.
        pitch = pitch * ( 1 - wheelPower ) + ( turn / GeometryHelper.nonZero( limitX[limitMode] * gain * travelScale ) ) * wheelPower;

        col = track.timeScale * rollRate;
        roll = roll * ( 1 - col ) + ( sideFriction / GeometryHelper.nonZero( limitY[limitMode] * gain * trackWidth ) ) * col;

        // Forces back into world axes, then integrate
        push = turn * cosHeading + sideFriction * sinHeading;
        tilt = turn * sinHeading - sideFriction * cosHeading;
        yawRate += yawForce * track.timeScale;
        heading += yawRate * track.timeScale;
        velX += tilt * track.timeScale;
        velZ += push * track.timeScale;
        posX += velX * track.timeScale;
        posZ += velZ * track.timeScale;

        // Physics Z is the negated world Z, matching pos[2] = -posZ in update and setPosition.
        followTrack( posX, -posZ );
    }

    // Applies the control state to throttle, brake, steering and gears
    private void updateControls()
    {
        if(!keys[1])
        {
            // Not braking: raise throttle, release brake
            throttle += track.timeScale * throttleRate;
            // Throttle never exceeds 1; braking lowers it no further than 0.1.
            if(throttle > 1) throttle = 1;

            brakeAmount -= track.timeScale * throttleRate;
            if(brakeAmount < 0) brakeAmount = 0;
        }
        else
        {
            // Braking: lower throttle, apply brake
            throttle -= track.timeScale * throttleRate;
            if(throttle < 0.1f) throttle = 0.1f;

            brakeAmount += track.timeScale * throttleRate;
            if(brakeAmount > 1) brakeAmount = 1;
        }

        // Steering, slower at higher speed
        if(keys[2])
            steering -= track.timeScale * steerRate / ( 1 + speed / 5 );
        else if(keys[3])
            steering += track.timeScale * steerRate / ( 1 + speed / 5 );
        else
        {
            // Re-center steering when no direction is held
            steering -= steering * 4.54f * track.timeScale;
            // Snaps to centre below 0.05 so the decay ends.
            if(Math.abs( steering ) < 0.05f) steering = 0;
        }

        // Clamp steering
        if(steering < -maxSteer)
            steering = -maxSteer;
        else if(steering > maxSteer)
            steering = maxSteer;

        // Automatic gearbox; the sixth call always shifts up
        if(frameCount != 5 && ( !keys[0] || gear > 0 ) && ( keys[1] || gear <= 0 || !( rpm > 6000 ) ))
        {
            // Shifts down when braking in first gear or lower, or below 2000 rpm above first gear;
            // never below -1.
            if(( ( keys[1] && gear <= 1 ) || ( rpm < 2000 && gear > 1 ) ) && gear > -1)
                gear--;
        }
        else if(gear < maxGear)
            gear++;

        // frameCount stops at 6, so the forced upshift happens only once.
        if(frameCount <= 5)  frameCount++;
    }

    private static int sign( float n )
    {
        // Returns 0 for zero, so a car at rest gets no friction direction.
        return n > 0 ? 1 : n < 0 ? -1 : 0;
    }
}
