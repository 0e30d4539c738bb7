package levenbergMarquard;

import Jama.Matrix;

/**
 * Levenberg-Marquardt least squares: minimises the sum over i of (y[i] - f(a)[i])² with a
 * finite-difference Jacobian.
 */
public class LM {
	/** Iterations done by the latest solve. */
	public static int iter;
	/** Sum of squared residuals at the result of the latest solve. */
	public static double e0;

	/**
	 * a holds the start and is overwritten with the result. lambda is the starting damping. It
	 * stops when an accepted step lowers the error by no more than termepsilon relative to it, or
	 * after maxiter iterations.
	 */
	public static void solve(double[] a, double[] y, LMfunc f, double lambda, double termepsilon, int maxiter) {
		int n = a.length;
		double[] v = f.val(a);
		e0 = error(v, y);
		iter = 0;
		boolean done = false;
		Matrix jtj = null;
		Matrix jtr = null;
		while (!done && iter < maxiter) {
			iter++;
			// The Jacobian is rebuilt only after an accepted step; a rejected one only raises the
			// damping.
			if (jtj == null) {
				double[][] jacobian = new double[y.length][n];
				for (int j = 0; j < n; j++) {
					double keep = a[j];
					double step = 1e-7 * Math.max(1, Math.abs(keep));
					a[j] = keep + step;
					double[] vj = f.val(a);
					a[j] = keep;
					for (int i = 0; i < y.length; i++) {
						jacobian[i][j] = (vj[i] - v[i]) / step;
					}
				}
				double[][] residual = new double[y.length][1];
				for (int i = 0; i < y.length; i++) {
					residual[i][0] = y[i] - v[i];
				}
				Matrix jt = new Matrix(jacobian).transpose();
				jtj = jt.times(jt.transpose());
				jtr = jt.times(new Matrix(residual));
			}
			Matrix damped = jtj.copy();
			for (int j = 0; j < n; j++) {
				damped.set(j, j, jtj.get(j, j) * (1 + lambda));
			}
			double[] trial = a.clone();
			try {
				Matrix step = damped.solve(jtr);
				for (int j = 0; j < n; j++) {
					trial[j] += step.get(j, 0);
				}
			} catch (RuntimeException singular) {
				lambda *= 10;
				continue;
			}
			double[] vt = f.val(trial);
			double e1 = error(vt, y);
			// A NaN error compares false and is rejected like a larger one.
			if (e1 <= e0) {
				done = e0 - e1 <= termepsilon * e0;
				System.arraycopy(trial, 0, a, 0, n);
				v = vt;
				e0 = e1;
				lambda /= 10;
				jtj = null;
			} else {
				lambda *= 10;
			}
		}
	}

	private static double error(double[] v, double[] y) {
		double e = 0;
		for (int i = 0; i < y.length; i++) {
			e += (y[i] - v[i]) * (y[i] - v[i]);
		}
		return e;
	}
}
