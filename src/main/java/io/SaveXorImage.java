package io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import main.Main;

/**
 * Writes the same Analyze pair as the registered-image writer, but masks labels 5 and 10.
 */
public class SaveXorImage{
	/*
	Filing in Header
	Method to write out the 348 byte Analyze header, the .hdr extension is added here
	*/
	private void writeHeader( File hdrfile ) throws IOException {
		// The header is put together in memory and written to the file in one go at the end.
		ByteArrayOutputStream header = new ByteArrayOutputStream( 348 );
		DataOutputStream output = new DataOutputStream( header );
		// DataOutputStream is big-endian, so the header is big-endian. The field widths total
		// exactly 348 bytes, and any change in count shifts every later field.
		writeInt( output, 348 );//sizeof_hdr
		int i;
		for( i=0; i<10; i++ ) output.write( 0 );//data_type
		for( i=0; i<18; i++ ) output.write( 0 );//db_name
		writeInt( output, 16384 );//extent
		output.writeShort( 0 );//session_error
		output.writeByte( 114 );//regular
		output.writeByte( 0 );//hkey_un0
		// Four dimensions: three sizes from RegSize and a fourth of 1, a single volume. The short
		// cast wraps sizes above 32767.
		writeShort( output,(short) 4 );//dim
		writeShort( output,(short) Main.RegSize[0] );
		writeShort( output,(short) Main.RegSize[1] );
		writeShort( output,(short) Main.RegSize[2] );
		writeShort( output,(short) 1 );
		for( i=0; i<3; i++ ) output.writeShort( 0 );
		output.writeBytes( "mm\0\0" );//vox_units
		for( i=0; i<8; i++ ) output.write( 0 );//cal_units
		output.writeShort( 0 );//unused1
		// Type 2 with 8 bits matches the one unsigned byte per voxel written to the .img.
		writeShort( output,(short) 2 );//datatype
		writeShort( output,(short) 8 );//bitpix
		output.writeShort( 0 );//dim_un0
		output.writeFloat( 0.0f );//pixdim[0]
		writeFloat( output, Main.sVx );//pixdim[1]
		writeFloat( output, Main.sVy );//pixdim[2]
		writeFloat( output, Main.sVz );//pixdim[3]
		for( i=0; i<4; i++ ) output.writeFloat( 0.0f );//pixdim[4-7]
		// An offset of zero means voxel data starts at byte 0 of the .img.
		output.writeFloat( 0.0f );//vox_offset
		output.writeFloat( 1.0f );//funused1
		
		output.writeFloat( 0.0f );//funused2
		output.writeFloat( 0.0f );//funused3
		output.writeFloat( 0.0f );//cal_max
		output.writeFloat( 0.0f );//cal_min
		output.writeInt( 0 );//compressed
		output.writeInt( 0 );//verified
		// These match the only values the .img writers emit.
		writeInt( output, 255 );//glmax
		writeInt( output, 0 );//glmin
		//Registration offset is stored in the description field
		String rascentre = Main.RegOffset[0] + " " + Main.RegOffset[1] + " " + Main.RegOffset[2];
		// At most 35 bytes of text, since three ints print at most 11 characters each, so it
		// always fits in 80. The rest stays zero.
		byte[] bytes = rascentre.getBytes();// converting string to bytes
		//Pad the description to 80 bytes
		byte[] bytes1 = new byte[80];
		for( int j=0; j<bytes.length; j++ ) bytes1[j] = bytes[j];//copy the two arrays
		output.write( bytes1 );//descrip
		
		for( i=0; i<24; i++ ) output.write( 0 );//aux_file
		output.write( 0 );//orient
		for( i=0; i<10; i++ ) output.write( 0 );//originator
		for( i=0; i<10; i++ ) output.write( 0 );//generated
		for( i=0; i<10; i++ ) output.write( 0 );//scannum
		for( i=0; i<10; i++ ) output.write( 0 );//patient_id
		for( i=0; i<10; i++ ) output.write( 0 );//exp_date
		for( i=0; i<10; i++ ) output.write( 0 );//exp_time
		for( i=0; i<3; i++ ) output.write( 0 );//hist_un0
		output.writeInt( 0 );//views
		output.writeInt( 0 );//vols_added
		output.writeInt( 0 );//start_field
		output.writeInt( 0 );//field_skip
		output.writeInt( 0 );//omax
		output.writeInt( 0 );//omin
		output.writeInt( 0 );//smax
		output.writeInt( 0 );//smin
		// Creates or overwrites <path>.hdr, so callers pass the base name without an extension.
		try( FileOutputStream fileout = new FileOutputStream( hdrfile.getAbsolutePath() + ".hdr" ) ) {
			header.writeTo( fileout );
		}
	}
	/*Implementing specific methods to write out a java
	float, short, and int as a 2 byte short etc.*/
	private void writeInt( DataOutputStream input, int value) throws IOException
	{
		input.writeInt( value );
	}
	private void writeShort( DataOutputStream input, short value ) throws IOException
	{
		input.writeShort( value );
	}
	private void writeFloat( DataOutputStream input, float value ) throws IOException
	{
		// Raw IEEE bits, big-endian, the same as DataOutputStream.writeFloat.
		writeInt( input, Float.floatToIntBits( value ) );
	}
	
	/**
	 * Writes <name>.img, then <name>.hdr. A name typed as scan.img becomes scan.img.img.
	 * Cancelling writes nothing.
	 */
	public void Write(){
		JFileChooser fc = new JFileChooser( ".//" );
		int returnVal = fc.showSaveDialog(null);
		
	    if (returnVal == JFileChooser.APPROVE_OPTION) // user confirmed the save
	    {
	    	File file = fc.getSelectedFile();
	    	File file2 = new File( file.getAbsolutePath() + ".img");			
			Main.frame.SetMainTitle(" - Saving image...");
			long start = System.currentTimeMillis();
			try (FileOutputStream fis = new FileOutputStream(file2.getAbsolutePath())) {
				int puffSize = 10000;
				byte[] puff = new byte[puffSize];
				int size = Main.XorImage.length;
				// For example, 25000 voxels give two 10000 byte chunks and a 5000 byte tail. The
				// data length comes from XorImage.length and must agree with the RegSize values
				// written in the header.
				int piece = size/puffSize;
				int freg = size%puffSize;
				int index = 0;
				for (int i = 0; i < piece; i++) {
					for (int j = index, k = 0; j < index + puffSize; j++, k++) {
						// Labels 5 and 10 become 255 and all others 0.
						if (Main.XorImage[j] == 5 || Main.XorImage[j] == 10) {
							puff[k] = (byte)255;
						} else {
							puff[k] = (byte)0;
						}
					}
					fis.write(puff);
					index = index+puffSize;
				}
				// This tail is empty, and writes nothing, when the length is a multiple of 10000.
				puff = new byte[freg];
				for (int j = index, k = 0; j < index + freg; j++, k++) {
					if (Main.XorImage[j] == 5 || Main.XorImage[j] == 10) {
						puff[k] = (byte)255;
					} else {
						puff[k] = (byte)0;
					}
				}
				fis.write(puff);
				fis.close();
				// Reached only if the image closed without error, so a failed image write leaves
				// no new .hdr.
				writeHeader( file );// 3D init header file, hdr extension automatically added by method 
				long end = System.currentTimeMillis();
				// For example, 1234 ms shows as 1.234 sec.
				Main.frame.SetMainTitle(" - Saving image... finished! ("+((end-start)/1000.0)+" sec)");
			} catch (IOException e) {
				JOptionPane.showMessageDialog(null, "Error saving image!", "Error!", JOptionPane.ERROR_MESSAGE);
			}
	    }
	}
	
	/*
	Saves the image next to the given file, with its trailing extension
	replaced by .img, without opening a file dialog.
	*/
	
	public boolean Write2(File f){
		/*Get the absolute path name without the trailing extension*/
		// Drops only the file name's last dot and what follows: /data/scan.v1.hdr gives
		// /data/scan.v1, and /a.b/scan stays whole.
		String absolutePathWithoutExtension = AnalyzeImage.absolutePathWithoutExtension( f );
		try (FileOutputStream fis = new FileOutputStream(absolutePathWithoutExtension+".img")) {
			int puffSize = 10000;
			byte[] puff = new byte[puffSize];
			int size = Main.XorImage.length;
			int piece = size/puffSize;
			int freg = size%puffSize;
			int index = 0;
			for (int i = 0; i < piece; i++) {
				for (int j = index, k = 0; j < index + puffSize; j++, k++) {
					if (Main.XorImage[j] == 5 || Main.XorImage[j] == 10) {
						puff[k] = (byte)255;
					} else {
						puff[k] = (byte)0;
					}
				}
				fis.write(puff);
				index = index+puffSize;
			}
			puff = new byte[freg];
			for (int j = index, k = 0; j < index + freg; j++, k++) {
				if (Main.XorImage[j] == 5 || Main.XorImage[j] == 10) {
					puff[k] = (byte)255;
				} else {
					puff[k] = (byte)0;
				}
			}
			fis.write(puff);
			fis.close();
			// Same base as the .img, so the two files pair up.
			writeHeader( new File( absolutePathWithoutExtension ) );// 3D init header file, hdr extension automatically added by method
			return true;
		} catch (IOException e) {
			// Failures are printed, and false tells the caller.
			System.err.println("Error saving Xor image!");
			return false;
		}
	}
	
	/**
	 * Same as Write2, but names the pair <base>_Xor.img and <base>_Xor.hdr.
	 */
	public boolean Write(File f){
		/*Get the absolute path name without the trailing extension*/
		String absolutePathWithoutExtension = AnalyzeImage.absolutePathWithoutExtension( f );
		try (FileOutputStream fis = new FileOutputStream(absolutePathWithoutExtension+"_Xor.img")) {
			int puffSize = 10000;
			byte[] puff = new byte[puffSize];
			int size = Main.XorImage.length;
			int piece = size/puffSize;
			int freg = size%puffSize;
			int index = 0;
			for (int i = 0; i < piece; i++) {
				for (int j = index, k = 0; j < index + puffSize; j++, k++) { // voxels labelled 5 or 10 become 255
					if (Main.XorImage[j] == 5 || Main.XorImage[j] == 10) {
						puff[k] = (byte)255;
					} else {
						puff[k] = (byte)0;
					}
				}
				fis.write(puff);
				index = index+puffSize;
			}
			puff = new byte[freg];
			for (int j = index, k = 0; j < index + freg; j++, k++) {
				if (Main.XorImage[j] == 5 || Main.XorImage[j] == 10) { 
					puff[k] = (byte)255;
				} else {
					puff[k] = (byte)0;
				}
			}
			fis.write(puff);
			fis.close();
			writeHeader( new File( absolutePathWithoutExtension+"_Xor" ) );// 3D init header file, hdr extension automatically added by method
			return true;
		} catch (IOException e) {
			System.err.println("Error saving Xor image!");
			return false;
		}
	}
}
