/*
 * Builds the Swing window, whose menu and Register button drive the program through static
 * methods, or for a console run does the same work from a settings file. OpenSource and
 * OpenObserved load the two AnalyzeImage volumes into static fields. Generate can make the
 * observed image from a matrix file instead. Register and RunConsole copy the options into statics
 * before they construct a Registration, and the results are read back from the static result
 * fields. The images and options must therefore be in place before a registration starts.
 */
package main;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import Jama.Matrix;

import generate.GenerateImage;

import io.AnalyzeImage;
import io.SaveRegisteredImage;
import io.SaveResultMatrix;
import io.SaveXorImage;

import registration.Registration;

import show2D.ObservedImageFrame;
import show2D.ResultImageFrame;

/**
 * The start of the program. With no argument it opens the main window; with the path of a
 * settings file it registers the two images named there on the console. The static fields are
 * the state that the other classes read and write.
 */
public class Main extends JFrame {
	private static final long serialVersionUID = 1L;

	public static final String TITLE = "Binary Image Registration";

	public static Main frame;

	// the images: one byte a voxel, x fastest, then y, then z
	public static AnalyzeImage sourceImage;
	/**
	 * imageData holds the source volume and ObservedImageData the observed one. Both stay null
	 * until an image is loaded, and the menu actions and Register check for that before going on.
	 */
	public static byte[] imageData;
	public static byte[] ObservedImageData;
	public static byte[] XorImage;

	/**
	 * Voxel sizes taken from the headers; they stay 1 until an image is read.
	 */
	public static float sVx = 1, sVy = 1, sVz = 1;
	public static float oVx = 1, oVy = 1, oVz = 1;

	/**
	 * Each is replaced by the offset array of the image read, so it holds the three values parsed
	 * from the header description, or zeros.
	 */
	public static int[] SourceOffset = new int[3];
	public static int[] ObservedOffset = new int[3];
	public static int[] RegSize = new int[3];
	public static int[] RegOffset = new int[3];

	/**
	 * The observed image's dimensions, copied from its header when it is read from file.
	 */
	public static int generatedObservedX, generatedObservedY, generatedObservedZ;

	// the options, with the defaults of the window and of the console run
	public static boolean isConsole;
	public static boolean isMultiCore = true;
	public static boolean isJacobian = true;
	public static boolean isRigid = false;
	public static boolean isTransformationKnown;
	public static boolean isGen;
	/**
	 * This is an index into the window's orientation list, not a count. Index 2 selects "3", which
	 * matches the console default ori = 3.
	 */
	public static int choiceIndex = 2;
	public static int ori = 3;
	public static int IterationLimit = 100;
	public static double fvalLimit = 0.001;

	// the results
	public static int oriScan, totalIter;
	public static double totalTime, alg, eps, delt, jacobi;
	public static float equationsTime, optimizerTime, epsilonErrorTime, sourceReadTime, observedGenReadTime,
			resultGenTime;
	public static double[][] resultMatrix;
	public static Matrix TransformationFromProperties;

	public static ObservedImageFrame Observedframe;
	public static ResultImageFrame XorFrame;

	// the window
	public static JLabel lblNumberOfScanned, lblNumberOfIterations, lblAlgebraicError, lblConsumedCpuTime,
			lblGeometricError, lblEpsilonError, lblJacobian, lblSourceImageRead, lblObservedImageRead,
			lblResultImageGeneration, lblLmaOptimizerTime, lblTotalRegistrationTime, lblConstructionTimeOf,
			lblEpsilonErrorCalculation;
	public static JTextField textField_R11, textField_R12, textField_R13, textField_R14, textField_R21,
			textField_R22, textField_R23, textField_R24, textField_R31, textField_R32, textField_R33, textField_R34;
	public static JComboBox<String> comboBoxOrientations;
	public static JCheckBox chckbxRigid, chckbxJacobian, chckbxMultiCore;
	public static JTextField textFieldFvalLimit, textFieldIterationLimit;

	public static void main(String[] args) {
		// Any argument means a console run. System.exit ends the process there, so the window
		// below is built only when no argument is given.
		if (args.length > 0) {
			System.exit(RunConsole(args[0]));
		}
		// The frame is built on the event dispatch thread, as Swing requires.
		EventQueue.invokeLater(() -> {
			frame = new Main();
			frame.setVisible(true);
		});
	}

	public Main() {
		super(TITLE);
		// Closing the main window ends the whole process, including any registration thread that
		// is still running.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		JMenuBar menuBar = new JMenuBar();
		JMenu mnFile = new JMenu("File");
		menuBar.add(mnFile);
		addMenuItem(mnFile, "Open source image...", () -> Open(true));
		addMenuItem(mnFile, "Open observed image...", () -> Open(false));
		addMenuItem(mnFile, "Generate observed image...", () -> {
			// The generator reads the source dimensions, so a source image must be open first.
			if (imageData == null) {
				Message("Open a source image first.");
				return;
			}
			File f = chooseFile();
			if (f != null) {
				Generate(f);
			}
		});
		mnFile.addSeparator();
		addMenuItem(mnFile, "Save result matrix...", () -> {
			// Each save runs only after a registration has filled resultMatrix; otherwise
			// Registered shows a message and nothing is written.
			if (Registered()) {
				new SaveResultMatrix().Write();
			}
		});
		addMenuItem(mnFile, "Save registered image...", () -> {
			if (Registered()) {
				new SaveRegisteredImage().Write();
			}
		});
		addMenuItem(mnFile, "Save XOR image...", () -> {
			if (Registered()) {
				new SaveXorImage().Write();
			}
		});
		mnFile.addSeparator();
		addMenuItem(mnFile, "Exit", () -> System.exit(0));
		setJMenuBar(menuBar);

		JPanel options = new JPanel(new FlowLayout(FlowLayout.LEFT));
		options.add(new JLabel("Orientations per axis:"));
		// Entry i of this list stands for i + 1 orientations per axis. The selected index is
		// copied to choiceIndex when Register runs.
		comboBoxOrientations = new JComboBox<>(new String[] { "1", "2", "3", "4", "5" });
		comboBoxOrientations.setSelectedIndex(choiceIndex);
		options.add(comboBoxOrientations);
		chckbxRigid = new JCheckBox("Rigid", isRigid);
		options.add(chckbxRigid);
		chckbxJacobian = new JCheckBox("Jacobian", isJacobian);
		options.add(chckbxJacobian);
		chckbxMultiCore = new JCheckBox("Multi-core", isMultiCore);
		options.add(chckbxMultiCore);
		options.add(new JLabel("Algebraic error limit:"));
		textFieldFvalLimit = new JTextField(Double.toString(fvalLimit), 6);
		options.add(textFieldFvalLimit);
		options.add(new JLabel("Iteration limit:"));
		textFieldIterationLimit = new JTextField(Integer.toString(IterationLimit), 4);
		options.add(textFieldIterationLimit);
		JButton btnRegister = new JButton("Register");
		btnRegister.addActionListener(e -> Register());
		options.add(btnRegister);

		// Twelve read-only fields fill the 3 by 4 grid row by row, so fields[0] to fields[3] form
		// row 1 (R11 to R14), and so on. Each shows "?" until a result is written into it.
		JPanel matrix = new JPanel(new GridLayout(3, 4, 4, 4));
		matrix.setBorder(BorderFactory.createTitledBorder("Result matrix (source to observed)"));
		JTextField[] fields = new JTextField[12];
		for (int i = 0; i < 12; i++) {
			fields[i] = new JTextField("?", 8);
			fields[i].setEditable(false);
			matrix.add(fields[i]);
		}
		textField_R11 = fields[0]; textField_R12 = fields[1]; textField_R13 = fields[2]; textField_R14 = fields[3];
		textField_R21 = fields[4]; textField_R22 = fields[5]; textField_R23 = fields[6]; textField_R24 = fields[7];
		textField_R31 = fields[8]; textField_R32 = fields[9]; textField_R33 = fields[10]; textField_R34 = fields[11];

		// Zero rows with one column lets the grid grow to as many rows as labels are added.
		JPanel labels = new JPanel(new GridLayout(0, 1));
		labels.setBorder(BorderFactory.createTitledBorder("Results"));
		lblNumberOfScanned = addLabel(labels, "Number of scanned orientations:");
		lblNumberOfIterations = addLabel(labels, "Number of iterations:");
		lblAlgebraicError = addLabel(labels, "Algebraic error:");
		lblEpsilonError = addLabel(labels, "Epsilon error:");
		lblGeometricError = addLabel(labels, "Delta error:");
		lblJacobian = addLabel(labels, "Jacobian:");
		lblConsumedCpuTime = addLabel(labels, "Consumed CPU time:");
		lblSourceImageRead = addLabel(labels, "Source image read time:");
		lblObservedImageRead = addLabel(labels, "Observed image read/generation time:");
		lblConstructionTimeOf = addLabel(labels, "Construction time of the equations:");
		lblLmaOptimizerTime = addLabel(labels, "Levenberg – Marquardt optimzer time:");
		lblEpsilonErrorCalculation = addLabel(labels, "Epsilon error calculation time:");
		lblResultImageGeneration = addLabel(labels, "Result image generation time:");
		lblTotalRegistrationTime = addLabel(labels, "Total registration time:");

		getContentPane().add(options, BorderLayout.NORTH);
		getContentPane().add(matrix, BorderLayout.CENTER);
		getContentPane().add(labels, BorderLayout.SOUTH);
		pack();
	}

	private static void addMenuItem(JMenu menu, String text, Runnable action) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(e -> action.run());
		menu.add(item);
	}

	private static JLabel addLabel(JPanel panel, String text) {
		JLabel label = new JLabel(text);
		panel.add(label);
		return label;
	}

	/**
	 * Appends s to the fixed TITLE rather than to the current title, so repeated calls replace the
	 * suffix instead of piling suffixes up.
	 */
	public void SetMainTitle(String s) {
		setTitle(TITLE + s);
	}

	private static File chooseFile() {
		// The chooser opens in the working directory. Cancelling or closing it gives null, which
		// every caller treats as doing nothing.
		JFileChooser fc = new JFileChooser(".//");
		return fc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
	}

	private static void Open(boolean source) {
		File f = chooseFile();
		if (f != null) {
			try {
				if (source) {
					OpenSource(f);
				} else {
					OpenObserved(f);
				}
			} catch (IOException e) {
				// AnalyzeImage reports a header that is not 8 bit as an IOException, so that case
				// also ends up in this message.
				Message("Error reading the image: " + e.getMessage());
			}
		}
	}

	private static void Message(String text) {
		JOptionPane.showMessageDialog(frame, text, "Error!", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Shows the message and returns false when no registration has produced a matrix yet.
	 */
	private static boolean Registered() {
		if (resultMatrix == null) {
			Message("Register the images first.");
		}
		return resultMatrix != null;
	}

	/**
	 * Reads the source image from its .hdr and the .img beside it.
	 */
	public static void OpenSource(File hdr) throws IOException {
		long start = System.currentTimeMillis();
		// The statics are assigned only after the constructor returns, so a failed read leaves the
		// previously loaded source intact.
		AnalyzeImage image = new AnalyzeImage(hdr);
		sourceImage = image;
		imageData = image.data;
		sVx = image.vx;
		sVy = image.vy;
		sVz = image.vz;
		SourceOffset = image.offset;
		// Converts milliseconds to seconds: 1250 ms gives 1.25.
		sourceReadTime = (System.currentTimeMillis() - start) / 1000.0F;
	}

	/**
	 * Reads the observed image from its .hdr and the .img beside it, and shows it in the window.
	 */
	public static void OpenObserved(File hdr) throws IOException {
		long start = System.currentTimeMillis();
		AnalyzeImage image = new AnalyzeImage(hdr);
		ObservedImageData = image.data;
		generatedObservedX = image.dimX;
		generatedObservedY = image.dimY;
		generatedObservedZ = image.dimZ;
		oVx = image.vx;
		oVy = image.vy;
		oVz = image.vz;
		ObservedOffset = image.offset;
		// Marks the observed image as read from file rather than generated; Register copies this
		// flag into isTransformationKnown.
		isGen = false;
		observedGenReadTime = (System.currentTimeMillis() - start) / 1000.0F;
		// A slice window opens itself when it is constructed, so it is skipped on a console run.
		// Its constructor reads ObservedImageData, which is why that field is set above first.
		if (!isConsole) {
			Observedframe = new ObservedImageFrame(image.dimX, image.dimY, image.dimZ, 8,
					image.dimX * image.dimY * image.dimZ);
		}
	}

	/**
	 * Reads a transformation file: 4 rows of 4 numbers, as SaveResultMatrix writes them.
	 */
	public static Matrix ReadMatrix(File f) throws IOException {
		Matrix m;
		try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
			// A token that is not a number surfaces as NumberFormatException. It is turned into an
			// IOException so that callers handle a single exception type.
			m = Matrix.read(reader);
		} catch (NumberFormatException e) {
			throw new IOException(f + " holds something that is not a number");
		}
		// Any other shape is rejected, for example a 3 by 4 file that lacks the last row 0 0 0 1.
		if (m.getRowDimension() != 4 || m.getColumnDimension() != 4) {
			throw new IOException(f + " does not hold 4 rows of 4 numbers");
		}
		return m;
	}

	/**
	 * Makes the observed image from the source through the transformation in file f.
	 */
	public static void Generate(File f) {
		try {
			Matrix m = ReadMatrix(f);
			GenerateImage generator = new GenerateImage(sourceImage.dimX, sourceImage.dimY, sourceImage.dimZ, m);
			// The matrix is stored only after the generator has been constructed from it.
			TransformationFromProperties = m;
			generator.GenerateObservedImage();
		} catch (IOException | RuntimeException e) {
			Message("Error generating the observed image: " + e.getMessage());
		}
	}

	/**
	 * Takes the options from the window and starts the registration on a thread of its own,
	 * which it returns; null when the images or the options are missing.
	 */
	public static Thread Register() {
		if (imageData == null || ObservedImageData == null) {
			Message("Open or generate both images first.");
			return null;
		}
		double limit;
		int iterations;
		// Both fields are parsed before any option is assigned, so one bad entry leaves every
		// previous option unchanged.
		try {
			limit = Double.parseDouble(textFieldFvalLimit.getText().trim());
			iterations = Integer.parseInt(textFieldIterationLimit.getText().trim());
		} catch (NumberFormatException e) {
			Message("The algebraic error limit and the iteration limit must be numbers.");
			return null;
		}
		fvalLimit = limit;
		IterationLimit = iterations;
		choiceIndex = comboBoxOrientations.getSelectedIndex();
		isRigid = chckbxRigid.isSelected();
		isJacobian = chckbxJacobian.isSelected();
		isMultiCore = chckbxMultiCore.isSelected();
		// a generated observed image has a known transformation
		isTransformationKnown = isGen;
		// The registration runs off the event dispatch thread, so the window is not blocked while
		// it works. Callers can join the returned thread to wait for the results.
		Thread worker = new Thread(Registration::new);
		worker.start();
		return worker;
	}

	/**
	 * The console run: registers the images that the settings file names, prints the results
	 * and saves them. Returns the exit status, 1 when a result could not be saved.
	 */
	public static int RunConsole(String settingsFile) {
		// This is set first so that OpenObserved below opens no window.
		isConsole = true;
		Properties p = new Properties();
		try (FileReader reader = new FileReader(settingsFile)) {
			p.load(reader);
		} catch (IOException e) {
			System.err.println("Cannot read the settings file " + settingsFile + ": " + e.getMessage());
			// Every failure before the registration gives exit status 1: unreadable settings,
			// missing keys, bad numbers or unreadable images.
			return 1;
		}
		String source = p.getProperty("source");
		String observed = p.getProperty("observed");
		if (source == null || observed == null) {
			System.err.println("The settings file must name the source and the observed image (keys source and observed).");
			return 1;
		}
		try {
			// Each key falls back to the current static value written as text, so an absent key
			// keeps the default. A value such as "abc" for orientations or a limit throws
			// NumberFormatException and gives status 1.
			ori = Integer.parseInt(p.getProperty("orientations", Integer.toString(ori)).trim());
			// Boolean.parseBoolean never fails: anything other than "true", in any letter case,
			// reads as false, so "yes" gives false.
			isRigid = Boolean.parseBoolean(p.getProperty("rigid", Boolean.toString(isRigid)).trim());
			isJacobian = Boolean.parseBoolean(p.getProperty("jacobian", Boolean.toString(isJacobian)).trim());
			isMultiCore = Boolean.parseBoolean(p.getProperty("multicore", Boolean.toString(isMultiCore)).trim());
			fvalLimit = Double.parseDouble(p.getProperty("fvalLimit", Double.toString(fvalLimit)).trim());
			IterationLimit = Integer.parseInt(p.getProperty("iterationLimit", Integer.toString(IterationLimit)).trim());
			// Both keys name .hdr files, and each .img is looked up beside its header.
			OpenSource(new File(source));
			OpenObserved(new File(observed));
			String transformation = p.getProperty("transformation");
			// Without a transformation key the run has no known matrix, and
			// TransformationFromProperties keeps its earlier value.
			isTransformationKnown = transformation != null;
			if (isTransformationKnown) {
				TransformationFromProperties = ReadMatrix(new File(transformation));
			}
		} catch (IOException | NumberFormatException e) {
			System.err.println("Error: " + e.getMessage());
			return 1;
		}

		// The registration runs on this thread, and the result fields printed below are read as
		// soon as the constructor returns.
		new Registration();

		System.out.println("Algebraic error: " + alg);
		System.out.println("Epsilon error: " + eps);
		System.out.println("Delta error: " + delt + " %");
		System.out.println("Jacobian: " + jacobi);
		System.out.println("Number of scanned orientations: " + oriScan);
		System.out.println("Number of iterations: " + totalIter);
		System.out.println("Source image read time: " + sourceReadTime + " sec");
		System.out.println("Observed image read time: " + observedGenReadTime + " sec");
		System.out.println("Construction time of the equations: " + equationsTime + " sec");
		System.out.println("Levenberg – Marquardt optimizer time: " + optimizerTime + " sec");
		System.out.println("Epsilon error calculation time: " + epsilonErrorTime + " sec");
		System.out.println("Result image generation time: " + resultGenTime + " sec");
		System.out.println("Total registration time: " + totalTime + " sec");
		System.out.println("Result matrix:");
		// Prints the first four values of each row on one line, separated by spaces.
		for (double[] row : resultMatrix) {
			System.out.println(row[0] + " " + row[1] + " " + row[2] + " " + row[3]);
		}

		String matrixFile = p.getProperty("matrixFile");
		String registeredFile = p.getProperty("registeredFile");
		String xorFile = p.getProperty("xorFile");
		boolean saved;
		// When a file is named, the result goes to Write2 with that file; otherwise Write is given
		// the observed header path.
		if (matrixFile != null) {
			saved = new SaveResultMatrix().Write2(new File(matrixFile));
		} else {
			saved = new SaveResultMatrix().Write(new File(observed));
		}
		if (registeredFile != null) {
			// &= evaluates its right side even after a failure, so every save is still attempted,
			// and any single failure makes the status 1.
			saved &= new SaveRegisteredImage().Write2(new File(registeredFile));
		} else {
			saved &= new SaveRegisteredImage().Write(new File(observed));
		}
		if (xorFile != null) {
			saved &= new SaveXorImage().Write2(new File(xorFile));
		} else {
			saved &= new SaveXorImage().Write(new File(observed));
		}
		return saved ? 0 : 1;
	}
}
