/*
 * Parses class bytecode into an ASM tree and builds prefixed SHA-256 identifiers for classes,
 * methods and basic blocks. A method id hashes the class id with the method name and descriptor. A
 * block id hashes the class id, the method id and the block number, so each id depends on the id
 * of its owner.
 */
package com.rensanix.rsmt.event;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import rsmt.org.objectweb.asm.ClassReader;
import rsmt.org.objectweb.asm.tree.ClassNode;

public class RsmtUtils {

	public static ClassNode read(byte[] bytecode) {
		
		ClassReader cr = new ClassReader(bytecode);
		
		ClassNode cn = new ClassNode();
		
		cr.accept(cn, 0);
		
		return cn;
	}
	
	private static String hash(String s,String prefix){
		try {
			return hash(s.getBytes("UTF-8"),prefix);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static String hash(byte[] data,String prefix){
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			
			md.update(data);
			
			// The 32-byte digest encodes to 44 Base64 characters, so a method id is "method-"
			// followed by 44 characters.
			return prefix+Base64.getEncoder().encodeToString(md.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static String hashMethod(String classHash,String methodName,String methodDesc){
		StringBuilder sb = new StringBuilder();
		sb.append(classHash);
		sb.append(methodName);
		sb.append(methodDesc);
		return hash(sb.toString(),"method-");
	}
	
	public static String hashBlock(String classHash,String methodHash,int blockId){
		StringBuilder sb = new StringBuilder();
		sb.append(classHash);
		sb.append(methodHash);
		sb.append(blockId);
		return hash(sb.toString(),"block-");
	}
}
