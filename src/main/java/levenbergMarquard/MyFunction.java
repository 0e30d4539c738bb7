package levenbergMarquard;

import Jama.Matrix;

import registration.Registration;

/**
 * The model side of the 38 moment equations that Registration fits. The parameters give a 4x4
 * matrix R that maps normalised observed coordinates to normalised source coordinates: 12 values
 * are rows 0 to 2 of R in row order, and 6 values are the angles about z, y and x and the
 * translation, with R = Rz·Ry·Rx. Values 0 to 18 are the sums over the observed object voxels p
 * of m(R·p), and values 19 to 37 the sums over the source object voxels of m(R⁻¹·p), for each
 * monomial m.
 */
public class MyFunction implements LMfunc {
	/**
	 * The exponents of x, y and z of the 19 monomials, in the order of each half of the targets:
	 * x, x², x³, y, y², y³, z, z², z³, xy, xz, yz, x²y, x²z, y²z, xy², xz², yz², xyz.
	 */
	static final int[][] MONOMIALS = { { 1, 0, 0 }, { 2, 0, 0 }, { 3, 0, 0 }, { 0, 1, 0 }, { 0, 2, 0 },
			{ 0, 3, 0 }, { 0, 0, 1 }, { 0, 0, 2 }, { 0, 0, 3 }, { 1, 1, 0 }, { 1, 0, 1 }, { 0, 1, 1 },
			{ 2, 1, 0 }, { 2, 0, 1 }, { 0, 2, 1 }, { 1, 2, 0 }, { 1, 0, 2 }, { 0, 1, 2 }, { 1, 1, 1 } };

	@Override
	public double[] val(double[] a) {
		double[][] r = new double[4][4];
		if (a.length == 12) {
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 4; j++) {
					r[i][j] = a[i * 4 + j];
				}
			}
		} else {
			double cx1 = Math.cos(a[0]), cx2 = Math.cos(a[1]), cx3 = Math.cos(a[2]);
			double sx1 = Math.sin(a[0]), sx2 = Math.sin(a[1]), sx3 = Math.sin(a[2]);
			r[0] = new double[] { cx1 * cx2, -sx1 * cx3 + cx1 * sx2 * sx3, sx1 * sx3 + cx1 * sx2 * cx3, a[3] };
			r[1] = new double[] { sx1 * cx2, cx1 * cx3 + sx1 * sx2 * sx3, -cx1 * sx3 + sx1 * sx2 * cx3, a[4] };
			r[2] = new double[] { -sx2, cx2 * sx3, cx2 * cx3, a[5] };
		}
		r[3][3] = 1;
		double[][] inverse = new Matrix(r).inverse().getArray();

		double[] observed = { Registration.qx, Registration.qx2, Registration.qx3, Registration.qy, Registration.qy2,
				Registration.qy3, Registration.qz, Registration.qz2, Registration.qz3, Registration.qxqy,
				Registration.qxqz, Registration.qyqz, Registration.qx2qy, Registration.qx2qz, Registration.qy2qz,
				Registration.qxqy2, Registration.qxqz2, Registration.qyqz2, Registration.qxqyqz };
		double[] source = { Registration.iqx, Registration.iqx2, Registration.iqx3, Registration.iqy,
				Registration.iqy2, Registration.iqy3, Registration.iqz, Registration.iqz2, Registration.iqz3,
				Registration.iqxqy, Registration.iqxqz, Registration.iqyqz, Registration.iqx2qy,
				Registration.iqx2qz, Registration.iqy2qz, Registration.iqxqy2, Registration.iqxqz2,
				Registration.iqyqz2, Registration.iqxqyqz };

		double[] values = new double[38];
		for (int m = 0; m < 19; m++) {
			values[m] = sum(r, MONOMIALS[m], Registration.mu, observed);
			values[19 + m] = sum(inverse, MONOMIALS[m], Registration.imu, source);
		}
		return values;
	}

	/**
	 * Returns the sum over a point set of the monomial with exponents e taken at T·p. Expanded in
	 * p, that is a polynomial of degree at most 3, so it follows from the point count and the 19
	 * moment sums of the set, given in the order of MONOMIALS.
	 */
	static double sum(double[][] t, int[] e, double count, double[] moments) {
		// coefficient [i][j][k] belongs to x^i y^j z^k
		double[][][] poly = new double[4][4][4];
		poly[0][0][0] = 1;
		for (int axis = 0; axis < 3; axis++) {
			for (int n = 0; n < e[axis]; n++) {
				poly = times(poly, t[axis]);
			}
		}
		double s = poly[0][0][0] * count;
		for (int m = 0; m < 19; m++) {
			s += poly[MONOMIALS[m][0]][MONOMIALS[m][1]][MONOMIALS[m][2]] * moments[m];
		}
		return s;
	}

	/**
	 * Multiplies a polynomial of degree at most 2 by the linear form l[0]x + l[1]y + l[2]z + l[3].
	 */
	private static double[][][] times(double[][][] p, double[] l) {
		double[][][] q = new double[4][4][4];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; i + j < 3; j++) {
				for (int k = 0; i + j + k < 3; k++) {
					q[i][j][k] += p[i][j][k] * l[3];
					q[i + 1][j][k] += p[i][j][k] * l[0];
					q[i][j + 1][k] += p[i][j][k] * l[1];
					q[i][j][k + 1] += p[i][j][k] * l[2];
				}
			}
		}
		return q;
	}
}
