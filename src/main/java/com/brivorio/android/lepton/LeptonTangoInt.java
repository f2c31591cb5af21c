/*
 * Declares, with no state of its own, what a Tango-driven camera view must provide: activating,
 * deactivating and enabling it, reporting animation start and end, exposing field of view,
 * rotation and projection matrices and the TangoTextureCameraPreview, and managing texture updates
 * and bitmap-changed and saved-reflection flags.
 */
package com.brivorio.android.lepton;

import com.google.atap.tangoservice.TangoTextureCameraPreview;

public interface LeptonTangoInt 	{
	float getFOV();
	void activate();
	void animationEnded();
	void animationStarted();
	void deactivate( boolean force, boolean deactivateAfterAnimation );
	void dXdY( float dX, float dY );
	void enable(  boolean tangoEnabled );

			int getDisplayRotation();

			void getModelViewMatrix();
	void getPerspectiveProjection( float[] proj, float near, float far, boolean landscape );
	float[] getRotationMatrix();
	TangoTextureCameraPreview getTangoCameraPreview();

			boolean isActivated();

			boolean isBitmapChanged();

			boolean isInitializing();

			void renderTexture( boolean delay );

			void reposition();

			void setBitmapChanged( boolean val );

			void setSavedReflection( boolean val );

			void setSceneAlpha();

			void setViewTheta( float theta );

			void updateTexture( int textureID );

			boolean useTexture();

}
