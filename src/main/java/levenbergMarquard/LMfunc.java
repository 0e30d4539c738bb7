package levenbergMarquard;

/**
 * The model that LM fits to the target values.
 */
public interface LMfunc {
	/**
	 * Returns the model values of all equations for the parameters a, in the order of the
	 * targets.
	 */
	double[] val(double[] a);
}
