package main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import Jama.Matrix;

import io.AnalyzeImage;
import io.SaveRegisteredImage;
import show2D.SliceFrame;

/**
 * The jobs of the program, run through Main as the window and the console run join them. The
 * images are written with the program's own writers.
 */
class MainTest {
	static final int N = 40;

	@TempDir
	Path dir;

	@BeforeEach
	void window() {
		Main.isConsole = false;
		Main.isRigid = false;
		Main.resultMatrix = null;
		Main.sVx = Main.sVy = Main.sVz = 1;
		Main.frame = new Main();
	}

	/** An object with no symmetry: an ellipsoid with two blocks on it. */
	static byte[] object() {
		// Voxels are stored with i fastest, then j, then k, at (k * N + j) * N + i; for example i
		// = 3, j = 1, k = 2 lands at (2 * 40 + 1) * 40 + 3 = 3243.
		byte[] img = new byte[N * N * N];
		for (int k = 0; k < N; k++) {
			for (int j = 0; j < N; j++) {
				for (int i = 0; i < N; i++) {
					double x = i - 20, y = j - 20, z = k - 20;
					// The ellipsoid is centred on (20, 20, 20) with semi-axes 12, 8 and 6, so it
					// fits inside the 40-voxel cube. The two boxes sit off-centre on opposite
					// sides, so no rotation maps the object onto itself and the registered
					// transformation is unique.
					boolean in = x * x / 144 + y * y / 64 + z * z / 36 <= 1
							|| (x >= 4 && x <= 12 && y >= 0 && y <= 10 && z >= 0 && z <= 4)
							|| (x >= -10 && x <= -6 && y >= -12 && y <= -2 && z >= -8 && z <= 0);
					img[(k * N + j) * N + i] = (byte) (in ? 15 : 0);
				}
			}
		}
		return img;
	}

	/** Writes labels (15 object, 0 background) as an Analyze pair with SaveRegisteredImage. */
	static File write(File hdr, byte[] labels, int[] size, int[] offset) {
		// Write2 is given only the header file, so the voxels, size and offset are placed in
		// Main's static fields first. Calling write replaces whatever XorImage, RegSize and
		// RegOffset held before.
		Main.XorImage = labels;
		Main.RegSize = size;
		Main.RegOffset = offset;
		new SaveRegisteredImage().Write2(hdr);
		return hdr;
	}

	File matrixFile(String name, Matrix m) throws IOException {
		File f = dir.resolve(name).toFile();
		try (PrintWriter w = new PrintWriter(f)) {
			// Jama prints each entry 12 characters wide with 8 decimals, which keeps the generated
			// matrix within the 1e-7 that the generation test allows.
			m.print(w, 12, 8);
		}
		return f;
	}

	/**
	 * Builds Rz(az) * Ry(ay) * Rx(ax) as a 4x4 homogeneous matrix, so the x rotation acts on a
	 * point first. The translation goes in the last column, and the bottom row stays 0 0 0 1 from
	 * the identity. For example, rotation(0.5, 0, 0, 5, -3, 2) gives row 0 as about 0.8776,
	 * -0.4794, 0, 5.
	 */
	static Matrix rotation(double az, double ay, double ax, double tx, double ty, double tz) {
		Matrix rz = Matrix.identity(4, 4), ry = Matrix.identity(4, 4), rx = Matrix.identity(4, 4);
		rz.set(0, 0, Math.cos(az)); rz.set(0, 1, -Math.sin(az)); rz.set(1, 0, Math.sin(az)); rz.set(1, 1, Math.cos(az));
		ry.set(0, 0, Math.cos(ay)); ry.set(0, 2, Math.sin(ay)); ry.set(2, 0, -Math.sin(ay)); ry.set(2, 2, Math.cos(ay));
		rx.set(1, 1, Math.cos(ax)); rx.set(1, 2, -Math.sin(ax)); rx.set(2, 1, Math.sin(ax)); rx.set(2, 2, Math.cos(ax));
		Matrix m = rz.times(ry).times(rx);
		m.set(0, 3, tx);
		m.set(1, 3, ty);
		m.set(2, 3, tz);
		return m;
	}

	/** Opens the source and generates the observed image through m, as the window's menu does. */
	void generate(Matrix m) throws IOException {
		Main.OpenSource(write(dir.resolve("source.hdr").toFile(), object(), new int[] { N, N, N }, new int[3]));
		Main.Generate(matrixFile("transformation.txt", m));
	}

	/**
	 * Finds the first voxel equal to wanted and moves the slider to its slice p / (x * y). It then
	 * reads pixel (p % x, p / x % y) with the alpha byte masked off. For x = 4, y = 3 and p = 23
	 * that is slice 1, column 3, row 2. Callers pass (byte) 255, because data[p] is sign-extended
	 * to -1 when compared.
	 */
	static int colourAt(SliceFrame frame, byte[] data, int x, int y, int wanted) {
		for (int p = 0; p < data.length; p++) {
			if (data[p] == wanted) {
				frame.slider.setValue(p / (x * y));
				return frame.image.getRGB(p % x, p / x % y) & 0xFFFFFF;
			}
		}
		throw new AssertionError("no voxel of value " + wanted);
	}

	static void assertClose(Matrix expected, double[][] result) {
		// Only the top three rows are checked, since the bottom row of a homogeneous matrix is
		// fixed. Linear entries may differ by 0.05 and translations by 1.5 voxels.
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				assertEquals(expected.get(i, j), result[i][j], 0.05, "linear part " + i + "," + j);
			}
			assertEquals(expected.get(i, 3), result[i][3], 1.5, "translation " + i);
		}
	}

	@Test
	void opensImagesThatTheWritersWrote() throws IOException {
		Main.sVx = 1.5f;
		byte[] labels = new byte[4 * 3 * 2];
		// In the 4 x 3 x 2 image, index 5 is voxel (1, 1, 0) and index 23 is the last voxel, (3,
		// 2, 1).
		labels[5] = 15;
		labels[23] = 5;
		File hdr = write(dir.resolve("small.hdr").toFile(), labels, new int[] { 4, 3, 2 }, new int[] { -7, 0, 12 });
		Main.OpenSource(hdr);
		assertEquals(3, Main.sourceImage.dimY);
		assertEquals(1.5f, Main.sVx);
		assertArrayEquals(new int[] { -7, 0, 12 }, Main.SourceOffset);
		for (int p = 0; p < labels.length; p++) {
			assertEquals(labels[p] != 0, Main.imageData[p] != 0, "voxel " + p);
		}
		// Resetting sVx to 1 before opening the observed image shows that the oVx of 1.5 checked
		// below comes from the file, not from the current source spacing.
		Main.sVx = 1;

		// isGen is set first, so the check below proves that OpenObserved cleared it.
		Main.isGen = true;
		Main.OpenObserved(hdr);
		assertTrue(!Main.isGen && Main.generatedObservedZ == 2 && Main.oVx == 1.5f);
		assertArrayEquals(new int[] { -7, 0, 12 }, Main.ObservedOffset);
		assertEquals(0xFFFFFF, colourAt(Main.Observedframe, Main.ObservedImageData, 4, 3, (byte) 255));
	}

	@Test
	void generatesAndShowsTheObservedImage() throws IOException {
		Matrix m = rotation(0.5, 0, 0, 5, -3, 2);
		generate(m);
		assertTrue(Main.isGen);
		assertArrayEquals(m.getRowPackedCopy(), Main.TransformationFromProperties.getRowPackedCopy(), 1e-7);
		assertEquals(Main.generatedObservedX * Main.generatedObservedY * Main.generatedObservedZ,
				Main.ObservedImageData.length);
		int x = Main.generatedObservedX, y = Main.generatedObservedY;
		assertEquals(0xFFFFFF, colourAt(Main.Observedframe, Main.ObservedImageData, x, y, (byte) 255));
		assertEquals(0x000000, colourAt(Main.Observedframe, Main.ObservedImageData, x, y, (byte) 0));
	}

	@Test
	void registersAnAffineTransformationAndShowsTheOverlap() throws Exception {
		// The 1.1 scale on the first entry and the 0.1 shear make this matrix non-rigid. isRigid
		// stays false from the setup, so the full affine search is used.
		Matrix m = new Matrix(new double[][] { { 1.1 * Math.cos(2.1), -Math.sin(2.1), 0, 5 },
				{ Math.sin(2.1), Math.cos(2.1), 0.1, -3 }, { 0, 0, 1, 2 }, { 0, 0, 0, 1 } });
		generate(m);
		Main.Register().join();
		assertClose(m, Main.resultMatrix);
		assertTrue(Main.eps < 1, "epsilon error " + Main.eps);
		// The field shows the x translation rounded to four decimals; for example, 4.98765 becomes
		// round(49876.5) / 10000 = 4.9877.
		assertEquals(Double.toString(Math.round(Main.resultMatrix[0][3] * 10000) / 10000.0), Main.textField_R14.getText());
		int x = Main.RegSize[0], y = Main.RegSize[1];
		// The registered image holds the voxels labelled 15 and 5, and the xor image holds those
		// labelled 5 and 10, as the console test checks. Here each label must show in its own
		// colour.
		assertEquals(0xFFFFFF, colourAt(Main.XorFrame, Main.XorImage, x, y, (byte) 15));
		assertEquals(0xFF0000, colourAt(Main.XorFrame, Main.XorImage, x, y, (byte) 5));
		assertEquals(0x00FF00, colourAt(Main.XorFrame, Main.XorImage, x, y, (byte) 10));
	}

	@Test
	void registersARigidTransformationFarFromTheStart() throws Exception {
		// The angles are far from the identity start. Rigid mode is chosen through the window's
		// checkbox, the way a user would choose it.
		Matrix m = rotation(2.6, 0.7, -1.2, 4, -6, 3);
		generate(m);
		Main.chckbxRigid.setSelected(true);
		Main.Register().join();
		assertClose(m, Main.resultMatrix);
		assertTrue(Main.eps < 1, "epsilon error " + Main.eps);
	}

	@Test
	@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD) // a failed generation waits on its dialog
	void registersImagesWhoseCoordinatesAreAllNegative() throws Exception {
		Matrix m = rotation(0.5, 0.2, 0, 5, -3, 2);
		// An offset of -1500 on every axis puts the whole 40-voxel source at coordinates -1500 to
		// -1461.
		Main.OpenSource(write(dir.resolve("source.hdr").toFile(), object(), new int[] { N, N, N }, new int[] { -1500, -1500, -1500 }));
		Main.Generate(matrixFile("transformation.txt", m));
		Main.Register().join();
		assertTrue(Main.eps < 0.5, "epsilon error " + Main.eps);
	}

	@Test
	void theEpsilonErrorOfLargeVoxelsIsInTheirUnits() throws Exception {
		// The spacing is set before generate, so the written source and the generated image both
		// carry 2-unit voxels. The bound stays 0.5, the same as in the unit-voxel test.
		Main.sVx = Main.sVy = Main.sVz = 2;
		generate(rotation(0.5, 0.2, 0, 5, -3, 2));
		Main.Register().join();
		assertTrue(Main.eps < 0.5, "epsilon error " + Main.eps);
	}

	@Test
	void theOverlapOfAnImageWithItselfHoldsEveryVoxelOnce() throws Exception {
		generate(Matrix.identity(4, 4));
		// the same object, marked with another nonzero value
		for (int p = 0; p < Main.ObservedImageData.length; p++) {
			// Relabelling to 1 keeps the shape identical while making the values differ from the
			// source's 15. The overlap must therefore come from where voxels are nonzero, not from
			// their values.
			Main.ObservedImageData[p] = (byte) (Main.ObservedImageData[p] != 0 ? 1 : 0);
		}
		Main.Register().join();
		int both = 0;
		for (byte b : Main.XorImage) {
			// Every overlap voxel must be 15 or 0, and the count of 15s must equal the count of
			// nonzero source voxels.
			assertTrue(b == 0 || b == 15);
			both += b == 15 ? 1 : 0;
		}
		int source = 0;
		for (byte b : Main.imageData) {
			source += b != 0 ? 1 : 0;
		}
		assertEquals(source, both);
		assertEquals(0.0, Main.delt);
	}

	/** Generates the observed image through m and writes it beside the source, then returns the settings. */
	Path settings(Matrix m, String extra) throws IOException {
		generate(m);
		// The generated voxels are relabelled to the 15/0 convention that write expects.
		// ObservedOffset is passed so that the written observed image keeps its generated
		// placement.
		byte[] labels = new byte[Main.ObservedImageData.length];
		for (int p = 0; p < labels.length; p++) {
			labels[p] = (byte) (Main.ObservedImageData[p] != 0 ? 15 : 0);
		}
		write(dir.resolve("observed.hdr").toFile(), labels,
				new int[] { Main.generatedObservedX, Main.generatedObservedY, Main.generatedObservedZ }, Main.ObservedOffset);
		Path settings = dir.resolve("settings.properties");
		Files.writeString(settings, "source=" + dir.resolve("source.hdr") + "\nobserved=" + dir.resolve("observed.hdr")
				+ "\n" + extra);
		return settings;
	}

	@Test
	void consoleRunWithAKnownTransformationSavesWhereTheSettingsSay() throws IOException {
		Matrix m = rotation(-1.7, 0.2, 0.3, 4, -6, 3);
		// The transformation key points at the file that generate wrote, so the console run has a
		// known transformation to compare its result against.
		Path settings = settings(m, "transformation=" + dir.resolve("transformation.txt") + "\nrigid=true\nmatrixFile="
				+ dir.resolve("m.txt") + "\nregisteredFile=" + dir.resolve("reg.hdr") + "\nxorFile=" + dir.resolve("xor.hdr"));
		// RunConsole reports success as 0.
		assertEquals(0, Main.RunConsole(settings.toString()));
		assertClose(m, Main.resultMatrix);
		assertTrue(Main.eps >= 0 && Main.eps < 1, "epsilon error " + Main.eps);

		assertClose(Main.ReadMatrix(dir.resolve("m.txt").toFile()), Main.resultMatrix);
		AnalyzeImage registered = new AnalyzeImage(dir.resolve("reg.hdr").toFile());
		AnalyzeImage xor = new AnalyzeImage(dir.resolve("xor.hdr").toFile());
		assertArrayEquals(Main.RegSize, new int[] { xor.dimX, xor.dimY, xor.dimZ });
		assertArrayEquals(Main.RegOffset, registered.offset);
		for (int p = 0; p < Main.XorImage.length; p++) {
			byte label = Main.XorImage[p];
			// The saved registered and xor images must each be nonzero exactly where the overlap
			// labels say they hold the voxel.
			assertEquals(label == 5 || label == 15, registered.data[p] != 0);
			assertEquals(label == 5 || label == 10, xor.data[p] != 0);
		}
	}

	@Test
	void consoleRunWithoutATransformationSavesBesideTheObservedImage() throws IOException {
		// The settings give no transformation key, so the test expects eps to be reported as -1.
		Path settings = settings(rotation(0.4, 0, 0, 2, 1, 0), "orientations=2\n");
		assertEquals(0, Main.RunConsole(settings.toString()));
		assertEquals(-1.0, Main.eps);
		assertEquals(8, Main.oriScan);
		// With no output keys, each file name is built from the observed file's base name and is
		// written beside it in the same directory.
		for (String name : new String[] { "observed_resultMatrix.txt", "observed_Registered.img", "observed_Registered.hdr",
				"observed_Xor.img", "observed_Xor.hdr" }) {
			assertTrue(Files.size(dir.resolve(name)) > 0, name);
		}
	}

	@Test
	void consoleRunRefusesMissingKeysAndUnreadableFiles() throws IOException {
		Path settings = dir.resolve("bad.properties");
		// Each case returns 1: the observed key is missing, then both images are unreadable, then
		// the settings file itself does not exist.
		Files.writeString(settings, "source=" + dir.resolve("none.hdr") + "\n");
		assertEquals(1, Main.RunConsole(settings.toString()));
		Files.writeString(settings, "source=" + dir.resolve("none.hdr") + "\nobserved=" + dir.resolve("none.hdr") + "\n");
		assertEquals(1, Main.RunConsole(settings.toString()));
		assertEquals(1, Main.RunConsole(dir.resolve("missing.properties").toString()));
	}
}
