/*
 * Texture that shows one of several frame textures loaded at construction, chosen by a playback
 * position in seconds that advance moves and seek sets.
 */
package co.brivalix.sdk.graphics;

import co.brivalix.sdk.BrivalixSDK;

public class FrameAnimation extends Texture
{
    private Texture[] frames;
    private boolean looping, playing;
    private float progress, duration;

    public FrameAnimation(String pathFormat, String animationName, int frameCount, boolean looping, float duration)
    {
        frames = new Texture[frameCount];

        for (int i = 0; i < frameCount; i++)
        {
            // Frame numbers start at 1: with pathFormat "%s_%d.png", name "walk" and 3 frames it
            // loads walk_1.png to walk_3.png.
            frames[i] = loadFrame(String.format(pathFormat, animationName, (i + 1)));
        }

        this.looping = looping;
        this.duration = duration;
    }

    private Texture loadFrame(String path)
    {
        return Texture.load(BrivalixSDK.GetAdContext(), path);
    }


    public void play()
    {
        playing = true;
    }

    public void seek(float time)
    {
        if (time < 0)
        {
            time = 0;
        }

        progress = time > duration ? duration : time;
    }

    @Override
    public void bind(int unit)
    {
        // Maps position to a frame clamped to the array: 0.5 s of 1 s over 10 frames rounds to
        // index 5, and the end rounds to 10 and clamps to 9.
        int frameIndex = Math.min(Math.max(Math.round(progress / duration * frames.length), 0), frames.length - 1);
        frames[frameIndex].bind(unit);
    }

    public void pause()
    {
        playing = false;
    }

    public void advance(float seconds)
    {
        if (playing)
        {
            progress += seconds;

            if (progress > duration)
            {
                if (looping)
                {
                    // Looping keeps the overshoot, so 1.1 s of a 1 s clip resumes at 0.1 s.
                    progress -= duration;
                } else
                {
                    progress = duration;
                    playing = false;
                }
            }
        }
    }
}
