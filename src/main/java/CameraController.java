/*
 * Positions a chase camera behind a car and aims it at the car. Each frame, update either eases
 * the eye toward the car under a leash whose length grows with speed, or glides it toward the
 * recovery target held by RaceCanvas. It then builds the view matrix and sets it on the camera. It
 * also moves the backdrop mesh to the eye position taken from that matrix. nextPreset switches
 * between three fixed distance and height settings.
 */
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

public final class CameraController
{
    public Transform transform=new Transform();
    /**
     * Set to true to make the next update re-apply the field of view once, even when not boosting.
     */
    public boolean perspectiveDirty=false;
    public float cameraHeight;
    public float lookDistance;
    public float lookHeight;
    /**
     * The three preset arrays are indexed together by index, one column per preset.
     */
    private final float[] heights={7,7,.1f};
    private final float[] distances={2.5f,0,15.2f};
    private final float[] offsetHeights={2.5f,0,0};
    private float cameraY=10;
    private float cameraX=0;
    private float cameraZ=0;
    /**
     * Starts at the last preset so the constructor's nextPreset call wraps it to preset 0: height
     * 7, distance 2.5, look offset 2.5.
     */
    private int index=2;
    private float farClip=400f;

    public final void setTarget(final float x,final float y,final float z)
    {
        cameraX=x;
        cameraY=y;
        cameraZ=z;
    }

    public CameraController(final int width,final int height,final RaceCanvas state)
    {
        super();
        this.state=state;
        aspect=(float)width/(float)height;

        camera.setPerspective(60,aspect,ZNEAR,farClip);
        camera.setTranslation(0,0,0);
        nextPreset();
    }

    public RaceCanvas state;

    public Camera camera=new Camera();
    private static final float ZNEAR=0.5f;
    public float aspect=0;

    public final void nextPreset()
    {
        index++;
        if(index>=distances.length) index=0;
        cameraHeight=heights[index];
        lookDistance=distances[index];
        lookHeight=offsetHeights[index];
    }

    public final void update(final float[] pos)
    {
        float tx=0,ty=0,tz=0;
        float lookY=pos[1];

        if(!state.recovering) // standard third-person view
        {
            cameraY+=(pos[1]-cameraY)*state.timeScale;
            // Keeps the eye, which sits at cameraY+lookDistance, at least one unit above the car;
            // with car y 10 and distance 2.5 this gives cameraY at least 8.5.
            if(pos[1]-lookDistance+1f>cameraY) cameraY=pos[1]-lookDistance+1f;

            final float distToCar=(float)Math.sqrt(
                    (pos[0]-cameraX)*
                            (pos[0]-cameraX)+
                            (pos[2]-cameraZ)*
                                    (pos[2]-cameraZ)
                    ); //we're talking about XZ plane here

            if(state.player.boosting||
                    perspectiveDirty)
            {
                // Widens the field of view with boostLean, for example to 75 degrees at a lean of
                // 0.5.
                camera.setPerspective(
                        60+state.player.boostLean*30,aspect,ZNEAR,farClip
                );
                perspectiveDirty=false;
            }

            if(state.player.boosting)
            {
                // we are boosting
                cameraHeight+=(
                        heights[index]+
                                (0.5f-state.player.boostLean)*
                                        state.player.speed*2f/
                                        state.player.maxSpeed-
                                cameraHeight)*
                        state.timeScale/2f;
            }
            // cameraHeight serves as the leash length in the XZ plane. It eases toward the preset
            // height plus up to 2 at full speed, so preset 0 reaches 9.
            cameraHeight+=(
                    heights[index]+
                            state.player.speed*2f/
                                    state.player.maxSpeed-
                            cameraHeight)*
                    state.timeScale/2f;

            // camera inertia
            if(distToCar>cameraHeight)
            {
                // Slides the camera along its line to the car so the XZ distance equals the leash;
                // at distance 10 with a leash of 7, both offsets scale by 0.7. When already
                // closer, the camera stays where it is.
                cameraX=pos[0]-
                        (pos[0]-cameraX)*cameraHeight/distToCar;
                cameraZ=pos[2]-
                        (pos[2]-cameraZ)*cameraHeight/distToCar;
            }

            float hgt=0;
            // Raises the look point by a third of the camera's height above the car.
            if(cameraY>pos[1]) hgt=(cameraY-pos[1])/3f;

            tx=cameraX;
            ty=cameraY+lookDistance;
            tz=cameraZ;

            lookY=pos[1]+lookHeight+hgt;
        }
        else
        {
            cameraX+=(state.targetX-cameraX)*state.timeScale*state.speedBurst;
            cameraY+=(state.targetY-cameraY)*state.timeScale*state.speedBurst;
            cameraZ+=(state.targetZ-cameraZ)*state.timeScale*state.speedBurst;

            tx=cameraX;
            ty=cameraY+lookDistance;
            tz=cameraZ;
        }

        final float[] view=GeometryHelper.buildTransform(
                tx,ty,tz,pos[0],lookY,pos[2],
                0,1,0,
                1,1,1);

        transform.set(view);
        camera.setTransform(transform);

        // set scene's position
        state.backdropMesh.setTranslation(view[3],view[7],view[11]);
    }
}
