package co.prisator.hbmx;

import android.opengl.Matrix;

import java.util.ArrayList;

public class PlatformTestView implements GLViewIntf {

    @Override
    public Status configure(VideoSettings settings) {
        return null;
    }

    @Override
    public void requestRender(RunnableIntf renderCallback) {
        renderCallback.run();
    }

    @Override
    public ArrayList<Double> getProjectionMatrix() {
        float[] rot = new float[16];
        Matrix.setIdentityM(rot, 0);
        // Rotating by 0 degrees about any axis gives identity, so the list holds 16 column-major
        // values with 1.0 at indexes 0, 5, 10 and 15.
        Matrix.setRotateM(rot, 0, 0, 0, 0, -1.0f);


        ArrayList<Double> retVal = new ArrayList<>();
        for( int i = 0; i < 16; ++i ) {
            retVal.add( (double)rot[i] );
        }
        return retVal;
    }

    @Override
    public int getBackingHeight() {
        return 0;
    }

    @Override
    public int getBackingWidth() {
        return 0;
    }


    @Override
    public boolean isViewModeFit() {
        return false;
    }


}
