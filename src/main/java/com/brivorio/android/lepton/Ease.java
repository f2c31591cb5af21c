/*
 * Maps an animation progress value and a curve name to an eased progress value, which is clamped
 * to 0..1 for every name except "none" and "linear". ease() switches on a key made of a family
 * name plus a suffix: i for in, o for out, io for in-out. It dispatches to one private curve
 * function. All bounce variants are built from bounceOut by mirroring or halving it. The class
 * holds only constants, so calls need no order.
 */
package com.brivorio.android.lepton;

/**
 * Ease methods
 *
 */
public final class Ease {
	final static float BACK_OVERSHOOT = 1.70158f;
	/**
	 * With the 10x scaling used by easeInElastic and easeOutElastic, one full oscillation spans
	 * 0.3 of progress, because 2π / (10 · 2π/3) = 0.3.
	 */
	final static float ELASTIC_PERIOD = (float) ((2.0 * Math.PI) / 3.0);

	/**
	 * Only easeInOutBack uses this larger overshoot.
	 */
	final static float BACK_OVERSHOOT_IN_OUT = 1.70158f * 1.525f;
	final static float BACK_OVERSHOOT_PLUS_ONE = 1.70158f + 1.0f;
	/**
	 * Paired with the 20x scaling in easeInOutElastic, this gives one oscillation every 0.225 of
	 * progress, because 4.5 / 20 = 0.225.
	 */
	final static float ELASTIC_IN_OUT_PERIOD = (float) ((2.0 * Math.PI) / 4.5);

	/**
	 * Returns family names only; callers append i, o or io to build a key that ease() accepts.
	 * "none" and "linear" are accepted but not listed.
	 */
	public final static String[] getEaseList() {
		return new String[] { "quad", "cubic", "quart", "quint", "sine", "expo", "circ", "back", "elastic", "bounce" };
	}

	private static float easeInOutQuad(float x) {
		// Both halves meet at 0.5. For example, x=0.25 gives 0.125, and x=0.75 gives 1 - 0.25/2 =
		// 0.875.
		return x < 0.5 ? 2.0f * x * x : (float) (1 - Math.pow(-2 * x + 2, 2) / 2);
	}

	private static float easeOutCubic(float x) {
		return (float) (1 - Math.pow(1 - x, 3));
	}

	private static float easeInOutCubic(float x) {
		return x < 0.5 ? 4.0f * x * x * x : (float) (1 - Math.pow(-2 * x + 2, 3) / 2);
	}

	private static float easeOutQuart(float x) {
		return (float) (1 - Math.pow(1 - x, 4));
	}

	private static float easeInOutQuart(float x) {
		return x < 0.5 ? 8 * x * x * x * x : (float) (1 - Math.pow(-2 * x + 2, 4) / 2);
	}

	private static float easeOutQuint(float x) {
		return (float) (1 - Math.pow(1 - x, 5));
	}

	private static float easeInOutQuint(float x) {
		return x < 0.5 ? 16 * x * x * x * x * x : (float) (1 - Math.pow(-2 * x + 2, 5) / 2);
	}

	private static float easeInSine(float x) {
		return (float) (1 - Math.cos((x * Math.PI) / 2));
	}

	private static float easeOutSine(float x) {
		return (float) (Math.sin((x * Math.PI) / 2));
	}

	private static float easeInOutSine(float x) {
		return (float) (-(Math.cos(Math.PI * x) - 1) / 2);
	}

	private static float easeInExpo(float x) {
		// The zero guard is needed because 2^-10 is about 0.000977, so without it the curve would
		// not start exactly at 0.
		return x == 0 ? 0 : (float) Math.pow(2, 10 * x - 10);
	}

	private static float easeOutExpo(float x) {
		// The x==1 guard makes the curve end at exactly 1, since 1 - 2^-10 falls short of 1.
		return x == 1 ? 1 : (float) (1 - Math.pow(2, -10 * x));
	}

	private static float easeInOutExpo(float x) {
		return x == 0 ? 0 : x == 1 ? 1 : (float) (x < 0.5 ? Math.pow(2, 20 * x - 10) / 2 : (2 - Math.pow(2, -20 * x + 10)) / 2);
	}

	private static float easeInCirc(float x) {
		return (float) (1 - Math.sqrt(1 - Math.pow(x, 2)));
	}

	private static float easeOutCirc(float x) {
		return (float) Math.sqrt(1 - Math.pow(x - 1, 2));
	}

	private static float easeInOutCirc(float x) {
		return x < 0.5 ? (float) ((1 - Math.sqrt(1 - Math.pow(2 * x, 2))) / 2) : (float) ((Math.sqrt(1 - Math.pow(-2 * x + 2, 2)) + 1) / 2);
	}

	private static float easeOutBack(float x) {
		return (float) (BACK_OVERSHOOT_PLUS_ONE * Math.pow(x - 1, 3) + BACK_OVERSHOOT * Math.pow(x - 1, 2) + 1);
	}

	private static float easeInOutBack(float x) {
		return (float) (x < 0.5 ? (Math.pow(2 * x, 2) * ((BACK_OVERSHOOT_IN_OUT + 1) * 2 * x - BACK_OVERSHOOT_IN_OUT)) / 2
				: (Math.pow(2 * x - 2, 2) * ((BACK_OVERSHOOT_IN_OUT + 1) * (x * 2 - 2) + BACK_OVERSHOOT_IN_OUT) + 2) / 2);
	}

	private static float easeInElastic(float x) {
		return x == 0 ? 0 : x == 1 ? 1 : (float) (-Math.pow(2, 10 * x - 10) * Math.sin((x * 10 - 10.75) * ELASTIC_PERIOD));
	}

	private static float easeOutElastic(float x) {
		return x == 0 ? 0 : x == 1 ? 1 : (float) (Math.pow(2, -10 * x) * Math.sin((x * 10 - 0.75) * ELASTIC_PERIOD) + 1);
	}

	private static float easeInOutElastic(float x) {
		return x == 0 ? 0 : x == 1 ? 1 : (float) (x < 0.5 ? -(Math.pow(2, 20 * x - 10) * Math.sin((20 * x - 11.125) * ELASTIC_IN_OUT_PERIOD)) / 2
				: (Math.pow(2, -20 * x + 10) * Math.sin((20 * x - 11.125) * ELASTIC_IN_OUT_PERIOD)) / 2 + 1);
	}

	private static float easeInBounce(float x) {
		// Mirrors bounceOut in both time and value, so the bounces come at the start instead of
		// the end.
		return 1 - bounceOut(1 - x);
	}

	private static float easeOutBounce(float x) {
		return bounceOut(x);
	}

	private static float easeInOutBounce(float x) {
		// Each half runs a full bounce curve squeezed into half the time and half the height, and
		// the halves meet at 0.5.
		return x < 0.5 ? (1 - bounceOut(1 - 2 * x)) / 2 : (bounceOut(2 * x - 1) + 1) / 2;
	}

	public static float ease(String ease_name, float x) {
		// A null name throws NullPointerException. A name that matches no case leaves x unchanged,
		// and it is then clamped below.
		switch (ease_name.intern()) {
		case "none":
		case "linear":
			return x;

		case "quadi":
			x = easeInQuad(x);
			break;
		case "quado":
			x = easeOutQuad(x);
			break;
		case "quadio":
			x = easeInOutQuad(x);
			break;

		case "cubici":
			x = easeInCubic(x);
			break;
		case "cubico":
			x = easeOutCubic(x);
			break;
		case "cubicio":
			x = easeInOutCubic(x);
			break;

		case "quarti":
			x = easeInQuart(x);
			break;
		case "quarto":
			x = easeOutQuart(x);
			break;
		case "quartio":
			x = easeInOutQuart(x);
			break;

		case "quinti":
			x = easeInQuint(x);
			break;
		case "quinto":
			x = easeOutQuint(x);
			break;
		case "quintio":
			x = easeInOutQuint(x);
			break;

		case "sinei":
			x = easeInSine(x);
			break;
		case "sineo":
			x = easeOutSine(x);
			break;
		case "sineio":
			x = easeInOutSine(x);
			break;

		case "expoi":
			x = easeInExpo(x);
			break;
		case "expoo":
			x = easeOutExpo(x);
			break;
		case "expoio":
			x = easeInOutExpo(x);
			break;

		case "circi":
			x = easeInCirc(x);
			break;
		case "circo":
			x = easeOutCirc(x);
			break;
		case "circio":
			x = easeInOutCirc(x);
			break;

		case "backi":
			x = easeInBack(x);
			break;
		case "backo":
			x = easeOutBack(x);
			break;
		case "backio":
			x = easeInOutBack(x);
			break;

		case "elastici":
			x = easeInElastic(x);
			break;
		case "elastico":
			x = easeOutElastic(x);
			break;
		case "elasticio":
			x = easeInOutElastic(x);
			break;

		case "bouncei":
			x = easeInBounce(x);
			break;
		case "bounceo":
			x = easeOutBounce(x);
			break;
		case "bounceio":
			x = easeInOutBounce(x);
			break;
		}

		// Clamping cuts off the overshoot of the back and elastic curves. For example,
		// easeInBack(0.2) = 2.70158·0.008 − 1.70158·0.04 ≈ −0.047, which is returned as 0.
		if (x < 0.0f) {
			return 0.0f;
		} else if (x > 1.0f) {
			return 1.0f;
		} else {
			return x;
		}
	}

	// x is the fraction of animation progress, in the range 0..1
	private static float bounceOut(float x) {
		final float n1 = 7.5625f;
		final float d1 = 2.75f;
		// There are four parabolas with n1 = d1², so the first arc reaches exactly 1 at x =
		// 1/2.75. Each later arc has its minimum of 0.75, 0.9375 or 0.984375 at its interval
		// centre and returns to 1 at the interval edges, including at x=1.
		if (x < 1 / d1) {
			return n1 * x * x;
		} else if (x < 2 / d1) {
			// Java evaluates left to right, so x is shifted before the second x is read. The
			// product is therefore the square of the shifted value.
			return n1 * (x -= 1.5f / d1) * x + 0.75f;
		} else if (x < 2.5 / d1) {
			return n1 * (x -= 2.25f / d1) * x + 0.9375f;
		} else {
			return n1 * (x -= 2.625f / d1) * x + 0.984375f;
		}
	}

	private static float easeInBack(float x) {
		// This dips below 0 early on, and ease() then clamps the result to 0.
		return BACK_OVERSHOOT_PLUS_ONE * x * x * x - BACK_OVERSHOOT * x * x;
	}

	private static float easeInCubic(float x) {
		return x * x * x;
	}

	private static float easeInQuad(float x) {
		return x * x;
	}

	private static float easeInQuart(float x) {
		return x * x * x * x;
	}

	private static float easeInQuint(float x) {
		return x * x * x * x * x;
	}

	private static float easeOutQuad(float x) {
		return 1 - (1 - x) * (1 - x);
	}
}
