/*
 * Keeps one process-wide map from hash strings to ClassName, MethodName and BlockName records, so
 * events carrying only hashes can be turned back into readable names. registerClass hashes the
 * bytecode, then registers the class, each of its methods and each basic block of each method, all
 * under a single lock on the map. Lookups take the same lock. The typed getters throw when a hash
 * is absent or maps to a different kind of record.
 */
package com.rensanix.rsmt.naming;

import com.rensanix.rsmt.agent.bytecode.analysis.BasicBlock;
import com.rensanix.rsmt.agent.bytecode.analysis.IBasicBlock;
import com.rensanix.rsmt.event.RsmtUtils;
import com.rensanix.rsmt.logging.Logger;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import rsmt.org.objectweb.asm.tree.AbstractInsnNode;
import rsmt.org.objectweb.asm.tree.ClassNode;
import rsmt.org.objectweb.asm.tree.MethodNode;

public class NameRegistry {

	private static final Logger logger = Logger.getLogger();
	
	/**
	 * Shared by all three record kinds, whose "class-", "method-" and "block-" prefixes keep their
	 * keys apart.
	 */
	private static final Map<String,Object> map = new HashMap<>();
	
	/**
	 * Looks up the name plus ".class", for example "java/lang/String.class", and returns the URL
	 * text, or null when the loader has no such resource.
	 */
	private static String getResourceUrl(String className,ClassLoader loader){
		URL resourceUrl = loader.getResource(className + ".class");
	       	
		if(resourceUrl!=null){
       		return resourceUrl.toString();
		}
       	
       	return null;
	}
	
	public static String registerClass(
			byte[]bytecode,
			ClassLoader loader,
			String className,
			ClassNode cn){

		// Because the hash comes from the bytes, two loaders defining identical bytecode get the
		// same hash, and the later registration replaces the earlier one after a warning.
		String classHash = RsmtUtils.hash(bytecode, "class-");
		
		
		
		String resourceUrl = getResourceUrl(className,loader);
		ClassName c = new ClassName(classHash,className,resourceUrl);
		
		synchronized (map) {
			if(map.containsKey(classHash)){
				logger.warn(String.format("duplicate registration of class %s:\n\tthis: %s\n\tother: %s",className,c.toString(),map.get(classHash).toString()));
			}
			
			map.put(classHash,c);
			
			// Method and block registration runs inside this lock because those helpers touch the
			// map without synchronizing.
			registerMethods(c, cn);
		}

		
		
		return classHash;
	}
	
	private static void registerMethods(ClassName c, ClassNode cn){
		if(cn.methods==null){
			return;
		}
		
		for(MethodNode mn:cn.methods){
			String methodHash = RsmtUtils.hashMethod(c.getHash(), mn.name, mn.desc);
			
			MethodName m = new MethodName(methodHash,c,mn.name,mn.desc);
			if(map.containsKey(methodHash)){
				logger.warn(String.format("duplicate registration of method %s:\n\tthis: %s\n\tother: %s",mn.name+mn.desc,m.toString(),map.get(methodHash).toString()));
			}
			map.put(methodHash,m);
			
			registerControlFlow(c,m,mn);
		}
	}
	
	private static void registerControlFlow(ClassName c, MethodName m, MethodNode mn){
		
		if(mn.instructions==null){
			return;
		}
		
		if(mn.instructions.size()==0){
			return;
		}
		
		IBasicBlock root = BasicBlock.decompose(mn);
		Set<IBasicBlock> allBlocks = new HashSet<>();
		
		
		// Many instructions share a block, so the set collapses them to the distinct blocks, and
		// instructions that map to no block are skipped.
		for(AbstractInsnNode i:mn.instructions.toArray()){
			if(root.getBlock(i)!=null){
				allBlocks.add(root.getBlock(i));
			}
		}
		
		for(IBasicBlock b:allBlocks){
			String blockHash = RsmtUtils.hashBlock(c.getHash(), m.getHash(), b.getBlockId());
			BlockName bn = new BlockName(blockHash,c,m,""+b.getBlockId(),((BasicBlock) b).printBlock(mn));
			map.put(blockHash,bn);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T get(String hash,Class<T> t){
		
		if(!map.containsKey(hash)){
			throw new RuntimeException("couldn't find name for hash "+hash);
		}
		
		Object v = map.get(hash);
		
		// Requires the exact class, so an instance of a subclass is rejected as well.
		if(!v.getClass().equals(t)){
			throw new RuntimeException("expected a "+t.getName()+" but found a "+v.getClass().getName()+" for hash "+hash);
		}
		return (T) v;
	}
	
	public static ClassName getClassName(String classHash) {
		synchronized (map) {
			return get(classHash,ClassName.class);
		}
	}
	
	public static MethodName getMethodName(String methodHash) {
		synchronized (map) {
			return get(methodHash,MethodName.class);
		}
	}
	
	public static BlockName getBlockName(String blockHash) {
		synchronized (map) {
			return get(blockHash,BlockName.class);
		}
	}
	
	public static Object getNamed(String hash){
		synchronized (map) {
			return map.get(hash);
		}
	}
	
	/**
	 * Unlike getNamed, which returns null for an unknown hash, this throws.
	 */
	public static String getHumanReadable(String hash){
		synchronized (map) {
			if(map.containsKey(hash)){
				return map.get(hash).toString();
			}
		}
		throw new RuntimeException("no name entry for hash "+hash);
	}
}
