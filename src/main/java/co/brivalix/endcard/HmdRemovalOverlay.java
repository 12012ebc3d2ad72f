/*
 * Sprite that draws one textured quad showing "HMDRemoval.png" through the "videoOverlay" shader.
 * The constructor sets alpha, color and texture once and fixes the bounds. Each draw writes the
 * bounds into the position and scale uniform before applying the program and drawing the quad.
 * update is empty, so the overlay never moves or changes.
 */
package co.brivalix.endcard;

import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.graphics.Mesh;
import co.brivalix.sdk.graphics.Scene;
import co.brivalix.sdk.graphics.Shader;
import co.brivalix.sdk.graphics.ShaderProgram;
import co.brivalix.sdk.graphics.Texture;
import co.brivalix.sdk.graphics.texture.Rect;
import co.brivalix.sdk.texture.Sprite;
import co.brivalix.sdk.graphics.uniforms.Uniform;
import co.brivalix.sdk.graphics.uniforms.UniformFloat;
import co.brivalix.sdk.graphics.uniforms.UniformVec4;

public class HmdRemovalOverlay extends Sprite {
	//Center around 512 X, 256 Y
	
	private Mesh quad;
	private ShaderProgram program;
	private UniformVec4 xyPosUniform;
	
	public HmdRemovalOverlay(Scene scene) {
		super(scene);
		quad = createQuad();
		
		program = ShaderProgram.create(Shader.find("videoOverlay"), "HMD Removal", null);

		
		// Logs every uniform's name and class for debugging.
		for (Uniform uni : program.uniforms)
		{
			BrivalixSDK.Log.debug("Found uniform:" + uni.name + "::" + uni.getClass().toString());
		}
		
		// The casts assume the shader declares these uniforms with exactly these types; a
		// different type throws ClassCastException in the constructor.
		UniformFloat alphaUniform = (UniformFloat)program.findUniform("u_alpha");
		alphaUniform.value = 1f;
		
		UniformVec4 colorUniform = (UniformVec4)program.findUniform("u_color");
		colorUniform.set(1f,1f,1f,1f);
		
		program.findSampler("u_tex").texture = Texture.load(BrivalixSDK.GetAdContext(), "HMDRemoval.png");
		
		xyPosUniform = ((UniformVec4)program.findUniform("u_xyPos_zw_Scale"));
		
		// Centres a 400 by 100 rectangle on (512, 256): x 312, y 206, width 400, height 100, so it
		// spans 312 to 712 horizontally and 206 to 306 vertically.
		bounds = new Rect(512 - 200,
        		256 - 50,
        		200 * 2,
        		50 * 2);
		
		visible = true;
	}
	
	@Override
	public void update(float dt, Scene scene) {
	}

	@Override
	public void draw() 
	{
		// Copying the bounds on every frame means any later change to bounds shows up in the
		// uniform before the program is applied.
		this.bounds.applyTo(xyPosUniform);
		
		program.apply();		
		quad.draw();
	}
}
