package io;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import main.Main;

/**
 * Writes rows 0 to 2 of Main.resultMatrix, columns 0 to 3, as a 4x4 matrix in text: one row per
 * line, values separated by single spaces.
 */
public class SaveResultMatrix{
	/**
	 * Appends .txt to the chosen name. Cancelling writes nothing.
	 */
	public void Write(){
		JFileChooser fc = new JFileChooser( ".//" );
		int returnVal = fc.showSaveDialog(null);
		
	    if (returnVal == JFileChooser.APPROVE_OPTION) // user confirmed the save
	    {
	    	File file = fc.getSelectedFile();
	    	File file2 = new File( file.getAbsolutePath() + ".txt");			
			Main.frame.SetMainTitle(" - Saving matrix...");
			long start = System.currentTimeMillis();
			try (FileWriter fis = new FileWriter(file2.getAbsolutePath())) {
				// Double.toString switches to E notation below 1e-3 and from 1e7 upward, for
				// example 1.0E-5, so readers must accept both forms.
				fis.write(Double.toString(Main.resultMatrix[0][0])+" ");
				fis.write(Double.toString(Main.resultMatrix[0][1])+" ");
				fis.write(Double.toString(Main.resultMatrix[0][2])+" ");
				fis.write(Double.toString(Main.resultMatrix[0][3])+"\n");
				fis.write(Double.toString(Main.resultMatrix[1][0])+" ");
				fis.write(Double.toString(Main.resultMatrix[1][1])+" ");
				fis.write(Double.toString(Main.resultMatrix[1][2])+" ");
				fis.write(Double.toString(Main.resultMatrix[1][3])+"\n");
				fis.write(Double.toString(Main.resultMatrix[2][0])+" ");
				fis.write(Double.toString(Main.resultMatrix[2][1])+" ");
				fis.write(Double.toString(Main.resultMatrix[2][2])+" ");
				fis.write(Double.toString(Main.resultMatrix[2][3])+"\n");
				// The fixed bottom row 0 0 0 1 completes the affine matrix. Any fourth row in
				// resultMatrix is never read.
				fis.write("0.0 ");
				fis.write("0.0 ");
				fis.write("0.0 ");
				fis.write("1.0\n");
				fis.close();
				long end = System.currentTimeMillis();
				Main.frame.SetMainTitle(" - Saving matrix... finished! ("+((end-start)/1000.0)+" sec)");
			} catch (IOException e) {
				JOptionPane.showMessageDialog(null, "Error saving matrix!", "Error!", JOptionPane.ERROR_MESSAGE);
			}
	    }
	}
	
	/*
	Saves the matrix to exactly the given file, without opening a file dialog.
	*/
	
	public boolean Write2(File f){
		// Writes to f exactly as given, overwriting it, with no extension added.
		try (FileWriter fis = new FileWriter(f.getAbsolutePath())) {
			fis.write(Double.toString(Main.resultMatrix[0][0])+" ");
			fis.write(Double.toString(Main.resultMatrix[0][1])+" ");
			fis.write(Double.toString(Main.resultMatrix[0][2])+" ");
			//don't put '\n' after last string
			fis.write(Double.toString(Main.resultMatrix[0][3]));
			// Char 10 is LF, so every line ends in LF on any platform, including the last row.
			fis.write((char)10);
			fis.write(Double.toString(Main.resultMatrix[1][0])+" ");
			fis.write(Double.toString(Main.resultMatrix[1][1])+" ");
			fis.write(Double.toString(Main.resultMatrix[1][2])+" ");
			//don't put '\n' after last string
			fis.write(Double.toString(Main.resultMatrix[1][3]));
			fis.write((char)10);
			fis.write(Double.toString(Main.resultMatrix[2][0])+" ");
			fis.write(Double.toString(Main.resultMatrix[2][1])+" ");
			fis.write(Double.toString(Main.resultMatrix[2][2])+" ");
			//don't put '\n' after last string
			fis.write(Double.toString(Main.resultMatrix[2][3]));
			fis.write((char)10);
			fis.write("0.0 ");
			fis.write("0.0 ");
			fis.write("0.0 ");
			//don't put '\n' after last string
			fis.write("1.0");
			fis.write((char)10);
			return true;
		} catch (IOException e) {
			// Failures are printed, and false tells the caller.
			System.err.println("Error saving matrix!");
			return false;
		}
	}
	
	/**
	 * Drops the text after the last dot in the file name and writes <base>_resultMatrix.txt, in
	 * the same layout as Write2.
	 */
	public boolean Write(File f){
		/*Get the absolute path name without the trailing extension*/
		String absolutePathWithoutExtension = AnalyzeImage.absolutePathWithoutExtension( f );
		try (FileWriter fis = new FileWriter(absolutePathWithoutExtension+"_resultMatrix.txt")) {
			fis.write(Double.toString(Main.resultMatrix[0][0])+" ");
			fis.write(Double.toString(Main.resultMatrix[0][1])+" ");
			fis.write(Double.toString(Main.resultMatrix[0][2])+" ");
			//don't put '\n' after last string
			fis.write(Double.toString(Main.resultMatrix[0][3]));
			fis.write((char)10);
			fis.write(Double.toString(Main.resultMatrix[1][0])+" ");
			fis.write(Double.toString(Main.resultMatrix[1][1])+" ");
			fis.write(Double.toString(Main.resultMatrix[1][2])+" ");
			//don't put '\n' after last string
			fis.write(Double.toString(Main.resultMatrix[1][3]));
			fis.write((char)10);
			fis.write(Double.toString(Main.resultMatrix[2][0])+" ");
			fis.write(Double.toString(Main.resultMatrix[2][1])+" ");
			fis.write(Double.toString(Main.resultMatrix[2][2])+" ");
			//don't put '\n' after last string
			fis.write(Double.toString(Main.resultMatrix[2][3]));
			fis.write((char)10);
			fis.write("0.0 ");
			fis.write("0.0 ");
			fis.write("0.0 ");
			//don't put '\n' after last string
			fis.write("1.0");
			fis.write((char)10);
			return true;
		} catch (IOException e) {
			System.err.println("Error saving matrix!");
			return false;
		}
	}
}
