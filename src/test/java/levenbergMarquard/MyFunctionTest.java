/*
 * Checks the moment model against sums computed point by point, and checks that LM recovers a
 * known affine matrix from those sums. exactMoments fills the static sums in Registration that
 * MyFunction.val reads, so every test calls it before val or LM.solve.
 */
package levenbergMarquard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

import Jama.Matrix;

import registration.Registration;

class MyFunctionTest {

	/** Sets the observed sums from the points q and the source sums from R·q, as Registration does. */
	private static double[] exactMoments(Matrix r) {
		// A new Random with the same seed on each call gives the same 40 points every time, so the
		// tests are repeatable.
		Random random = new Random(7);
		double[] observed = new double[19];
		double[] source = new double[19];
		int n = 40;
		for (int p = 0; p < n; p++) {
			// A homogeneous point with w = 1 and each coordinate in [-0.5, 0.5).
			Matrix q = new Matrix(new double[] { random.nextDouble() - 0.5, random.nextDouble() - 0.5,
					random.nextDouble() - 0.5, 1 }, 4);
			Matrix s = r.times(q);
			for (int m = 0; m < 19; m++) {
				int[] e = MyFunction.MONOMIALS[m];
				observed[m] += Math.pow(q.get(0, 0), e[0]) * Math.pow(q.get(1, 0), e[1]) * Math.pow(q.get(2, 0), e[2]);
				source[m] += Math.pow(s.get(0, 0), e[0]) * Math.pow(s.get(1, 0), e[1]) * Math.pow(s.get(2, 0), e[2]);
			}
		}
		Registration.mu = n;
		Registration.imu = n;
		Registration.qx = observed[0]; Registration.qx2 = observed[1]; Registration.qx3 = observed[2];
		Registration.qy = observed[3]; Registration.qy2 = observed[4]; Registration.qy3 = observed[5];
		Registration.qz = observed[6]; Registration.qz2 = observed[7]; Registration.qz3 = observed[8];
		Registration.qxqy = observed[9]; Registration.qxqz = observed[10]; Registration.qyqz = observed[11];
		Registration.qx2qy = observed[12]; Registration.qx2qz = observed[13]; Registration.qy2qz = observed[14];
		Registration.qxqy2 = observed[15]; Registration.qxqz2 = observed[16]; Registration.qyqz2 = observed[17];
		Registration.qxqyqz = observed[18];
		Registration.iqx = source[0]; Registration.iqx2 = source[1]; Registration.iqx3 = source[2];
		Registration.iqy = source[3]; Registration.iqy2 = source[4]; Registration.iqy3 = source[5];
		Registration.iqz = source[6]; Registration.iqz2 = source[7]; Registration.iqz3 = source[8];
		Registration.iqxqy = source[9]; Registration.iqxqz = source[10]; Registration.iqyqz = source[11];
		Registration.iqx2qy = source[12]; Registration.iqx2qz = source[13]; Registration.iqy2qz = source[14];
		Registration.iqxqy2 = source[15]; Registration.iqxqz2 = source[16]; Registration.iqyqz2 = source[17];
		Registration.iqxqyqz = source[18];
		// the targets with Jacobian 1: the source sums, then the observed sums
		double[] y = new double[38];
		// The observed points are q and the source points are R·q. The first half of val sums
		// m(R·q), which are the source sums, and the second half sums m(R⁻¹·R·q), which are the
		// observed sums, hence this order.
		System.arraycopy(source, 0, y, 0, 19);
		System.arraycopy(observed, 0, y, 19, 19);
		return y;
	}

	@Test
	void affineParametersAtTheTruthGiveTheTargetsAndLmFindsThem() {
		double[] a = { 0.9, -0.3, 0.1, 0.05, 0.35, 1.1, -0.2, -0.1, 0.0, 0.25, 0.8, 0.02 };
		Matrix r = new Matrix(new double[][] { { a[0], a[1], a[2], a[3] }, { a[4], a[5], a[6], a[7] },
				{ a[8], a[9], a[10], a[11] }, { 0, 0, 0, 1 } });
		double[] y = exactMoments(r);
		MyFunction f = new MyFunction();
		// At the true parameters the model must equal the targets up to rounding.
		assertArrayEquals(y, f.val(a), 1e-9);

		double[] start = a.clone();
		for (int i = 0; i < start.length; i++) {
			// Adds -0.05, 0 and +0.05 in turn: a[0] 0.9 becomes 0.85, a[1] stays -0.3, and a[2]
			// 0.1 becomes 0.15.
			start[i] += 0.05 * ((i % 3) - 1);
		}
		LM.solve(start, y, f, 0.01, 1e-12, 300);
		assertArrayEquals(a, start, 1e-5);
		assertTrue(LM.e0 < 1e-12 && LM.iter <= 300);
	}

	@Test
	void rigidParametersBuildRzRyRxAsRegistrationDoes() {
		double[] a = { 2.0, -0.4, 0.7, 0.1, -0.05, 0.2 };
		Matrix rz = Matrix.identity(4, 4), ry = Matrix.identity(4, 4), rx = Matrix.identity(4, 4);
		rz.set(0, 0, Math.cos(a[0])); rz.set(0, 1, -Math.sin(a[0])); rz.set(1, 0, Math.sin(a[0])); rz.set(1, 1, Math.cos(a[0]));
		ry.set(0, 0, Math.cos(a[1])); ry.set(0, 2, Math.sin(a[1])); ry.set(2, 0, -Math.sin(a[1])); ry.set(2, 2, Math.cos(a[1]));
		rx.set(1, 1, Math.cos(a[2])); rx.set(1, 2, -Math.sin(a[2])); rx.set(2, 1, Math.sin(a[2])); rx.set(2, 2, Math.cos(a[2]));
		Matrix r = rz.times(ry).times(rx);
		r.set(0, 3, a[3]);
		r.set(1, 3, a[4]);
		r.set(2, 3, a[5]);
		// exactMoments runs first because Java evaluates arguments left to right, so val sees the
		// sums it has just set.
		assertArrayEquals(exactMoments(r), new MyFunction().val(a), 1e-9);
	}

	@Test
	void lmStopsAtTheIterationLimit() {
		double[] a = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0 };
		double[] y = exactMoments(new Matrix(new double[][] { { 0, -1, 0, 0.1 }, { 1, 0, 0, 0 }, { 0, 0, 1, 0 },
				{ 0, 0, 0, 1 } }));
		// With termepsilon 0, an accepted step ends the loop only if it lowers the error by
		// nothing. So the limit of 2 iterations is what stops this fit, which runs from the
		// identity towards a quarter turn about z with a shift.
		LM.solve(a, y, new MyFunction(), 0.01, 0, 2);
		assertTrue(LM.iter == 2 && LM.e0 > 0);
	}
}
