/*
 * Rewrites a method's bytecode so that one call site inside it is wrapped by timing hooks:
 * PrintTime.start runs before the call, and PrintTime.stop runs after it on both normal and
 * exceptional exit. countParams parses the called method's descriptor into the shared paramsArray.
 * addAt then reads that array to pop each argument into fresh locals, save the value beneath them,
 * reload the arguments and emit the hook calls. Because paramsArray and instrumentMethods are
 * instance state reused across calls, addAt is synchronized and calls countParams before it reads
 * the array.
 */
package usi.instrumentation.ASMtransformation;

import java.util.ArrayList;
import java.util.LinkedList;

import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.VarInsnNode;

public class MethodInstrumentation implements Opcodes {

	/**
	 * Holds one type string per parameter of the descriptor last parsed; entries past the
	 * parameter count are empty strings, and at most 100 parameters fit.
	 */
	private String[] paramsArray = new String[100]; //internal array containing the type of the method's params
	/**
	 * Called method names recorded by addAt, one entry per wrapped call, so the same name can
	 * appear more than once.
	 */
	protected LinkedList<String> instrumentMethods = new LinkedList<String>();

	/*
	 * This method return how many params the method has
	 * And at the same time builds the paramsArray
	 * which contains a String for every parameter of the method:
	 * where with String is meant a char for primitive types or
	 * Lxxx for an object. This String can have an indeterminate
	 * number of characters at its left side which can be :
	 * ' [ ' indicating that the parameter is an array type.
	 * The number of ' [ ' gives the number of dimensions.
	 */
	private int countParams(String mdesc) {
		//count params num
		String currentType;
		int paramsNum = 0;
		int arrayDepth = 0;
		// Clears all 100 slots first because entries are built by appending with +=, so leftovers
		// from the previous descriptor would otherwise prefix the new entries.
		for (int cnt = 0; cnt < paramsArray.length; cnt++) {
			paramsArray[cnt] = "";
		}
		// Keeps only the text between the opening parenthesis and the last ')', dropping the
		// return type; an empty list such as "()V" skips the loop and returns 0.
		String params = mdesc.substring(1, mdesc.lastIndexOf(")"));
		while (params.length() > 0) {
			switch (params.charAt(0)) {
			case 'B':
			case 'C':
			case 'D':
			case 'F':
			case 'J':
			case 'I':
			case 'S':
			case 'Z':
				// Prefixes one '[' per pending dimension, then the primitive letter, so "[[I"
				// becomes the entry "[[I".
				if (arrayDepth > 0) for (int cnt = 0; cnt < arrayDepth; cnt++) paramsArray[paramsNum] += "[";
				paramsArray[paramsNum++] += params.substring(0, 1);
				params = params.substring(1);
				// Resetting the depth after each complete type keeps its dimensions from leaking
				// into the next parameter.
				arrayDepth = 0;
				break;
			case '[':
				arrayDepth++;
				params = params.substring(1);
				break;
			case 'L':
				if (arrayDepth > 0) for (int cnt = 0; cnt < arrayDepth; cnt++) paramsArray[paramsNum] += "[";
				// Object types keep 'L' and the internal name but drop the closing ';', so
				// "[Ljava/lang/String;" becomes "[Ljava/lang/String"; parsing resumes just after
				// the ';'.
				currentType = params.substring(1, params.indexOf(";"));
				paramsArray[paramsNum++] += "L" + currentType;
				params = params.substring(params.indexOf(";") + 1);
				arrayDepth = 0;
				break;
			default:
				System.out.println("SHOULD NEVER ENTER");
			}
		}
		// For "(I[[Ljava/lang/String;J)V" the entries are "I", "[[Ljava/lang/String" and "J", and
		// 3 is returned.
		return paramsNum;
	}

	/**
	 * Method addAt
	 * add code for a specific method in a specific class.
	 * @param cnt
	 *            - how many bytecode added.
	 * @param cn
	 *            - a ClassNode
	 * @param mn
	 *            - a MethodNode
	 * @return a ClassNodeBulb holding the updated number of bytecode added.
	 */
	public synchronized ClassNodeBulb addAt(int cnt, int instrumentationType, ClassNode cn, MethodNode mn, MethodInsnNode min) {
		// cnt must be the index of the call min inside mn.instructions; every insertion below is
		// addressed relative to it through currentIndex.
		int num = countParams(min.desc);
		int currentIndex;
		// Extra operand stack room for the duplicated value and the five hook arguments pushed
		// later.
		mn.maxStack += 10;
		currentIndex = -1;

		//array dimensions of the parameter being handled
		int arrayDepth = 0;
		int counter;
		// Walks parameters last to first because the last argument is on top of the stack. Each
		// store goes just before the call, whose index moves up by one after every insertion, and
		// currentIndex tracks that shift. Each parameter reserves two new slots and is stored in
		// the upper one: with maxLocals 10 and two parameters, the last goes to slot 11 and the
		// first to slot 13.
		for (counter = num - 1; counter >= 0; counter--) {

			// Only a new parameter advances the position and reserves slots; re-reading the same
			// entry past its '[' prefixes does not.
			if (arrayDepth == 0) {
				currentIndex++;
				mn.maxLocals += 2;
			}

			switch (paramsArray[counter].charAt(arrayDepth)) {

			case 'B':
			case 'C':
			case 'I':
			case 'S':
			case 'Z':

				// Any array is a reference and is stored with ASTORE whatever its element type; a
				// bare int-like primitive uses ISTORE.
				if (arrayDepth >= 1)
					mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex),
							new VarInsnNode(ASTORE, mn.maxLocals - 1));
				else
					mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex),
							new VarInsnNode(ISTORE, mn.maxLocals - 1));
				arrayDepth = 0;
				break;

			case 'D':
				if (arrayDepth >= 1)
					mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex),
							new VarInsnNode(ASTORE, mn.maxLocals - 1));
				else
					mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex),
							new VarInsnNode(DSTORE, mn.maxLocals - 1));
				arrayDepth = 0;
				break;

			case 'F':
				if (arrayDepth >= 1)
					mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex),
							new VarInsnNode(ASTORE, mn.maxLocals - 1));
				else
					mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex),
							new VarInsnNode(FSTORE, mn.maxLocals - 1));
				arrayDepth = 0;
				break;

			case 'J':
				if (arrayDepth >= 1)
					mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex),
							new VarInsnNode(ASTORE, mn.maxLocals - 1));
				else
					mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex),
							new VarInsnNode(LSTORE, mn.maxLocals - 1));
				arrayDepth = 0;
				break;

			// Object parameters are references whether or not they are arrays.
			case 'L':
				mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex),
						new VarInsnNode(ASTORE, mn.maxLocals - 1));
				arrayDepth = 0;
				break;

			// Raising counter cancels the loop's decrement, so the same entry is read again one
			// character further on until its element type is reached; "[[I" takes three passes and
			// produces one store.
			case '[':
				arrayDepth++;
				counter++;
				break;

			default:
				System.out.println("SHOULD NEVER ENTER");
			}
		}

		//DUP
		currentIndex++;
		// With the arguments popped, the value below them is on top (the receiver for an instance
		// call). DUP copies it, the copy is saved in a new slot, and the original stays on the
		// stack for the call.
		mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex), new InsnNode(DUP));
		mn.maxLocals += 2;
		currentIndex++;
		mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex),
				new VarInsnNode(ASTORE, mn.maxLocals - 1));

		arrayDepth = 0;

		// Reloads the arguments first to last so the call finds them in their original order,
		// again inserting each one just before the call.
		for (counter = 0; counter < num; counter++) {
			if (arrayDepth == 0)
				currentIndex++;

			// The slot of parameter counter is maxLocals minus (counter*2+3). In the example,
			// maxLocals is 16 after the copy's two slots, so parameter 0 loads from 13 and
			// parameter 1 from 11, matching the stores.
			int where = ((counter) * 2) + 3;

			switch (paramsArray[counter].charAt(arrayDepth)) {

			case 'B':
			case 'C':
			case 'I':
			case 'S':
			case 'Z':
				if (arrayDepth >= 1) {
					mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex),
							new VarInsnNode(ALOAD, mn.maxLocals - where));
				} else {
					mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex),
							new VarInsnNode(ILOAD, mn.maxLocals - where));
				}
				arrayDepth = 0;
				break;

			case 'D':
				if (arrayDepth >= 1) {
					mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex),
							new VarInsnNode(ALOAD, mn.maxLocals - where));
				} else {
					mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex),
							new VarInsnNode(DLOAD, mn.maxLocals - where));
				}
				arrayDepth = 0;
				break;

			case 'F':
				if (arrayDepth >= 1) {
					mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex),
							new VarInsnNode(ALOAD, mn.maxLocals - where));
				} else {
					mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex),
							new VarInsnNode(FLOAD, mn.maxLocals - where));
				}
				arrayDepth = 0;
				break;

			case 'J':
				if (arrayDepth >= 1) {
					mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex),
							new VarInsnNode(ALOAD, mn.maxLocals - where));
				} else {
					mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex),
							new VarInsnNode(LLOAD, mn.maxLocals - where));
				}
				arrayDepth = 0;
				break;

			case 'L':
				mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex),
						new VarInsnNode(ALOAD, mn.maxLocals - where));
				arrayDepth = 0;
				break;

			case '[':
				arrayDepth++;
				// Lowering counter cancels the loop's increment so the same entry is re-read,
				// mirroring the first loop.
				counter--;
				break;

			default:
				System.out.println("SHOULD NEVER ENTER");
			}
		}

		//ALOAD (the stored duplicate)
		currentIndex++;
		// The saved value, the class name, the calling method's name, the called method's name and
		// the instrumentation type are the five arguments in PrintTime.start's descriptor.
		mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex),
				new VarInsnNode(ALOAD, mn.maxLocals - 1));
		//LDC (class, method and called method names)
		currentIndex++;
		mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex), new LdcInsnNode(cn.name));
		currentIndex++;
		mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex), new LdcInsnNode(mn.name));
		currentIndex++;
		mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex), new LdcInsnNode(min.name));

		//LDC (instrumentation type)
		currentIndex++;
		mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex),
				new LdcInsnNode(instrumentationType)); 
		currentIndex++;
		mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex), new MethodInsnNode(INVOKESTATIC,
				"usi/instrumentation/PrintTime", "start",
				"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;I)V"));

		// add try
		LabelNode labelTryBegin = new LabelNode(new Label());
		currentIndex++;
		// The try range begins after the start hook, so only what follows is protected.
		mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex), labelTryBegin);

		LabelNode labelTryEnd = new LabelNode(new Label());
		currentIndex++;
		// insert places the end label directly after the call, so the protected range covers the
		// call alone.
		mn.instructions.insert(mn.instructions.get(cnt + currentIndex), labelTryEnd);

		if (mn.instructions.size() > cnt + 1) {

			currentIndex++;
			// From here each node goes after the previous one through insert, building the
			// normal-exit path: the same five arguments, then a call to PrintTime.stop.
			mn.instructions.insert(mn.instructions.get(cnt + currentIndex), new VarInsnNode(ALOAD,
					mn.maxLocals - 1));
			//LDC (class, method and called method names)
			currentIndex++;
			mn.instructions.insert(mn.instructions.get(cnt + currentIndex), new LdcInsnNode(cn.name));
			currentIndex++;
			mn.instructions.insert(mn.instructions.get(cnt + currentIndex), new LdcInsnNode(mn.name));
			currentIndex++;
			mn.instructions.insert(mn.instructions.get(cnt + currentIndex), new LdcInsnNode(min.name));

			//LDC (instrumentation type)
			currentIndex++;
			mn.instructions.insert(mn.instructions.get(cnt + currentIndex), new LdcInsnNode(instrumentationType)); 

			currentIndex++;
			mn.instructions.insert(mn.instructions.get(cnt + currentIndex), new MethodInsnNode(INVOKESTATIC,
					"usi/instrumentation/PrintTime", "stop",
					"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;I)V"));

			LabelNode bridge = new LabelNode();
			currentIndex++;
			mn.instructions.insert(mn.instructions.get(cnt + currentIndex), bridge);
			// The GOTO is inserted after the stop call, ahead of bridge; the handler nodes added
			// next also land between the two, so normal flow jumps over the handler to bridge.
			mn.instructions.insert(mn.instructions.get(cnt + currentIndex), new JumpInsnNode(GOTO, bridge));

			// finally handler: store the exception, call stop and rethrow
			LabelNode labelFinally = new LabelNode(new Label());
			currentIndex++;
			mn.instructions.insert(mn.instructions.get(cnt + currentIndex), labelFinally);

			// store the exception
			mn.maxLocals++;
			currentIndex++;
			mn.instructions.insert(mn.instructions.get(cnt + currentIndex), new VarInsnNode(ASTORE,
					mn.maxLocals - 1));

			// ALOAD (the stored duplicate)
			currentIndex++;
			mn.instructions.insert(mn.instructions.get(cnt + currentIndex), new VarInsnNode(ALOAD,
					mn.maxLocals - 2));
			//LDC (class, method and called method names)
			currentIndex++;
			mn.instructions.insert(mn.instructions.get(cnt + currentIndex), new LdcInsnNode(cn.name));
			currentIndex++;
			mn.instructions.insert(mn.instructions.get(cnt + currentIndex), new LdcInsnNode(mn.name));
			currentIndex++;
			mn.instructions.insert(mn.instructions.get(cnt + currentIndex), new LdcInsnNode(min.name));

			//LDC (instrumentation type)
			currentIndex++;
			mn.instructions.insert(mn.instructions.get(cnt + currentIndex), new LdcInsnNode(instrumentationType)); 

			currentIndex++;
			mn.instructions.insert(mn.instructions.get(cnt + currentIndex), new MethodInsnNode(INVOKESTATIC,
					"usi/instrumentation/PrintTime", "stop",
					"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;I)V"));

			// LOAD
			currentIndex++;
			// Reloads the caught throwable and rethrows it, so the exception still propagates
			// after stop has run.
			mn.instructions.insert(mn.instructions.get(cnt + currentIndex), new VarInsnNode(ALOAD,
					mn.maxLocals - 1));

			currentIndex++;
			mn.instructions.insert(mn.instructions.get(cnt + currentIndex), new InsnNode(ATHROW));

			// adding try catch block
			ArrayList tryCatchBlocks = new ArrayList();
			// A null catch type matches every throwable, as a finally block does.
			TryCatchBlockNode newTCBN = new TryCatchBlockNode(labelTryBegin, labelTryEnd, labelFinally,
					null);

			// The new entry goes ahead of the existing handlers because the JVM searches the table
			// in order; an older handler covering the same call would otherwise take the exception
			// before stop runs.
			tryCatchBlocks.add(newTCBN);

			for (Object current : mn.tryCatchBlocks)
				tryCatchBlocks.add(current);

			mn.tryCatchBlocks = tryCatchBlocks;
		}

		// Counts every node added on this path: the 2*num stores and loads, 10 more up to the try
		// end label, and 18 after it. For num 2 that is 32, which lands cnt on bridge, the last
		// node inserted.
		cnt += (2 * num + 14 + 14);

		instrumentMethods.add(min.name);

		return new ClassNodeBulb(cnt, cn, mn, min);
	}
}
