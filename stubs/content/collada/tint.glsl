uniform float tintLevel;
// tints the fragment towards red as the shader comes in
currColor.r = mix(currColor.r, 1.0, time * tintLevel);
