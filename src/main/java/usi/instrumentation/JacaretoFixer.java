/*
 * Reads a compiled class file from a fixed path with ASM, removes from its getVisibleComponent
 * method each athrow together with the four instructions before it, and writes the result to a new
 * class file next to it. The tree API carries the data: ClassReader fills a ClassNode, the
 * method's instruction list is edited in place, and a ClassWriter serializes the node back to
 * bytes. main only calls instrumentClass, and any exception ends the run with one generic message.
 */
package usi.instrumentation;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.Iterator;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;

public class JacaretoFixer implements Opcodes{
	
	
	public void instrumentClass() {

		ClassNode cn = new ClassNode();

		try{
			FileInputStream in = new FileInputStream(
					new File("/Users/exampleuser/Desktop/Documents/LuganoBenchMarks/tools/jacareto/jars/jacareto/replay/Replay.class"));
			ClassReader cr = new ClassReader(in);
			in.close();
			cr.accept(cn, 0);

			Iterator<MethodNode> methodList = cn.methods.iterator();
			while (methodList.hasNext()) {
				MethodNode mn = methodList.next();
				
				if (mn.name.equals("getVisibleComponent")){
					// Only a getVisibleComponent body of more than 30 instructions is edited; a
					// method of that name with 30 or fewer is left as it is.
					if (mn.instructions.size() > 30){
						for(int cnt = 0; cnt < mn.instructions.size() ;  cnt++){
							AbstractInsnNode currentInstr = mn.instructions.get(cnt);
							
							if (currentInstr instanceof InsnNode){
								//Remove the throw instruction together with the four instructions preceding it
								if (currentInstr.getOpcode() == Opcodes.ATHROW){
										// All five nodes are fetched before any removal, because
										// each remove shifts the indices of every later
										// instruction.
										AbstractInsnNode insn1 = mn.instructions.get(cnt - 4);
										AbstractInsnNode insn2 = mn.instructions.get(cnt - 3);
										AbstractInsnNode insn3 = mn.instructions.get(cnt - 2);
										AbstractInsnNode insn4 = mn.instructions.get(cnt - 1);
										AbstractInsnNode insn5 = mn.instructions.get(cnt - 0);
										
										mn.instructions.remove(insn1);
										mn.instructions.remove(insn2);
										mn.instructions.remove(insn3);
										mn.instructions.remove(insn4);
										mn.instructions.remove(insn5);
										// The next instruction now stands where insn1 stood
										cnt -= 5;
										
										System.out.println("Changed");
									
								}
							}
						}
					}
				}
			}
			
			// With flags 0 the writer recomputes neither stack sizes nor frames; it writes the
			// values held in the node.
			ClassWriter cw = new ClassWriter(0);
			cn.accept(cw);
		
			// The result goes to a separate file, and setLength(0) truncates any earlier content
			// so a shorter class leaves no stale trailing bytes.
			RandomAccessFile f = new RandomAccessFile("/Users/exampleuser/Desktop/Documents/LuganoBenchMarks/tools/jacareto/jars/jacareto/replay/ReplayNew.class", "rw");
	        f.setLength(0);
	        f.write(cw.toByteArray());
	        f.close();	        	        	        
		}
		catch(Exception ex){
			System.out.println("There was an error");
		}
		
		
	}
	
	  public static void main(String[] args) {
		  
		  new JacaretoFixer().instrumentClass();
	  }
}
