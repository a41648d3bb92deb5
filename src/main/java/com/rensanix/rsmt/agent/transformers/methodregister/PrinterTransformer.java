/*
 * Prints the whole class through MethodPrinter when its internal name starts with any configured
 * print prefix, with this transformer's tag above it and an end marker below it; the class itself
 * is never changed.
 */
package com.rensanix.rsmt.agent.transformers.methodregister;

import com.rensanix.rsmt.agent.ITransformer;
import com.rensanix.rsmt.agent.RsmtAgentConfiguration;
import com.rensanix.rsmt.agent.RsmtTransformer;
import com.rensanix.rsmt.agent.bytecode.printer.MethodPrinter;

import rsmt.org.objectweb.asm.tree.ClassNode;

public class PrinterTransformer implements ITransformer {
	
	private final RsmtAgentConfiguration config = RsmtAgentConfiguration.acquire();
	private final String tag;

	@Override
	public boolean transform(String resourceUrl, ClassNode cn) {
		
		boolean matches = false;
		
		// There is no break, so once any prefix matches, matches stays true and the remaining
		// prefixes make no difference.
		for(String s:config.getPrintTransformationPrefixes()){
			if(cn.name.startsWith(s)){
				matches = true;
			}
		}
		
		if(!matches){
			return false;
		}
		
		System.out.println(tag+":");
		System.out.println(MethodPrinter.printClass(cn));
		System.out.println("--- END ---");
		
		// Returns false even after printing, because nothing in the class was modified.
		return false;
	}

    private PrinterTransformer(String tag) {
    	this.tag = tag;
    }

    public static RsmtTransformer $(String name) {
        return new RsmtTransformer(
                name,
                new PrinterTransformer(name));
    }

}
