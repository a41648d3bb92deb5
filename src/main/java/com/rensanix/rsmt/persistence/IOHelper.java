package com.rensanix.rsmt.persistence;

import com.rensanix.rsmt.agent.transformation.ClassName;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper for getting bytes from class files and for writing/reading
 * serialized objects from/to file or stream
 */
public class IOHelper {

	private IOHelper(){
		//disallow instantiation
	}

	/**
	 * Fetches the raw bytes of a class
	 * 
	 * @param className full name of the class, e.g., java.lang.String
	 * @return the raw bytes (of the first matching class file)
	 * @throws IOException upon I/O error
	 * @throws ClassNotFoundException if the class cannot be loaded
	 */
	public static byte[] getClassBytes(String className) 
			throws IOException, ClassNotFoundException {
		// Class.forName loads and initialises the class, so its static initialisers may run here.
		Class<?> c = Class.forName(ClassName.toPackageName(className));
		String classAsPath = ClassName.toInternalName(className) + ".class";
		ClassLoader cl = c.getClassLoader();
		// Classes from the bootstrap loader report a null loader, so the system loader is asked
		// instead.
		if(cl==null){
			cl = ClassLoader.getSystemClassLoader();
		}
		// Returns the first match on the loader's search path. This need not be the class that
		// forName loaded.
		InputStream classInput = cl.getResourceAsStream(classAsPath);
		if (classInput == null) {
			throw new RuntimeException(
					String.format("unable to load class %s\n", className));
		}
		// toByteArray closes the stream.
		return toByteArray(classInput);
	}
	
	/**
	 * Gets the path to the resource corresponding to a class, relative to the class loader context
	 * @param className full name of the class
	 * @return the resource URL
	 * @throws IOException upon I/O error
	 * @throws ClassNotFoundException if the class cannot be loaded
	 */
	public static URL getResourcePath(String className) 
			throws IOException, ClassNotFoundException {
		Class<?> c = Class.forName(ClassName.toPackageName(className));
		String classAsPath = ClassName.toInternalName(className) + ".class";
		ClassLoader cl = c.getClassLoader();
		if(cl==null){
			cl = ClassLoader.getSystemClassLoader();
		}
		// Null when no loader resource matches. No exception is thrown in that case.
		return cl.getResource(classAsPath);
	}
	
	//private utility to flatten a list of arrays
	private static byte[] flatten(List<byte[]> data){
		// Two passes: the first sizes the result exactly. For example, chunks of 1024 and 300
		// bytes give 1324 bytes.
		int length = 0;
		
		for(byte[] chunk:data){
			length+=chunk.length;
		}
		
		byte[] flattened = new byte[length];
		int currentOffset = 0;
		
		for(byte[] chunk:data){
			System.arraycopy(chunk, 0, flattened, currentOffset, chunk.length);
			currentOffset+=chunk.length;
		}
		
		return flattened;
	}
	
	//private utility to dump an InputStream to a byte array
	private static byte[] toByteArray(InputStream is) 
			throws IOException {
		try {
			List<byte[]> chunks = new ArrayList<>();
			// At most 1024 bytes are read per call.
			byte[] buffer = new byte[1024];
			boolean stop = false;
			while (!stop) {
				int bytesRead = is.read(buffer);
				
				if (bytesRead == -1) {
					stop = true;
				} else if(bytesRead > 0) {
					// The shared buffer is reused on the next read, so each chunk gets its own
					// copy.
					byte[] chunk = new byte[bytesRead];
					System.arraycopy(buffer, 0, chunk, 0, bytesRead);
					chunks.add(chunk);
				}
			}
			
			return flatten(chunks);
		} finally {
			// Closes the caller's stream even when reading fails.
			is.close();
		}
	}

	/**
	 * Writes a literal string (as bytes) to a file
	 * @param f the output file (will be created)
	 * @param s the string to write to the file
	 */
	public static void dumpStringToFile(File f,String s){
		try {
			// FileOutputStream truncates an existing file. PrintStream encodes with the platform
			// default charset, and println adds a line separator.
			try(
					FileOutputStream fOut = new FileOutputStream(f);
					PrintStream out = new PrintStream(fOut)
			){
				out.println(s);
				out.flush();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Writes the bytes in the buffer to an output file
	 * @param f the output file (will be created)
	 * @param buffer the data to write
	 */
	public static void dumpBytesToFile(File f,byte[] buffer) {
		try {
			try(
					FileOutputStream fOut = new FileOutputStream(f)
			){
				fOut.write(buffer);
				fOut.flush();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Writes a serialized object to file
	 * @param f the file to write
	 * @param obj the object to write
	 */
	public static void writeObjectToFile(
			File f,
			Object obj){
		try {
			try(
					FileOutputStream fos = new FileOutputStream(f);
					ObjectOutputStream oos = new ObjectOutputStream(fos)
			){
				// Non-serializable objects fail with an IOException, which is rethrown unchecked.
				oos.writeObject(obj);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Reads a single line from a file
	 * @param f the source file
	 * @return the first line from the file
	 */
	public static String readLineFromFile(
			File f){
		try {
			try(
					FileInputStream fIn = new FileInputStream(f);
					InputStreamReader isr = new InputStreamReader(fIn);
					BufferedReader reader = new BufferedReader(isr)
			){
				// Returns null for an empty file.
				return reader.readLine();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Reads raw bytes from a file
	 * @param f the source file
	 * @param buffer the target buffer 
	 */
	public static void readBytesFromFile(File f,byte[] buffer) {
		try {
			try(
					FileInputStream fIn = new FileInputStream(f)
			){
				// Fills at most buffer.length bytes and returns nothing about how many were read.
				fIn.read(buffer);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Reads a serialized object from an input stream
	 * @param is the stream to read from
	 * @return the serialized object
	 */
	public static Object readObjectFromStream(InputStream is){
		try{
			// Closing these wrappers also closes the caller's stream.
			try(
					BufferedInputStream bis = new BufferedInputStream(is);
					ObjectInputStream ois = new ObjectInputStream(bis);
			){
				return ois.readObject();
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
