/*
 * Prints an object's runtime class and the interfaces that class declares directly; the
 * Implements: heading appears only when there are any.
 */
package ch.ralleren.jms.tool;

class ObjectDumper {
	static void dumpObject(String name, Object o) {
		Class c = o.getClass();
		System.out.println("Class " + c);
		Class[] interfaces = c.getInterfaces();
		for (int i = 0; i < interfaces.length; i++) {
			if (i == 0)
				System.out.println("Implements:");
			System.out.println("\t" + interfaces[i]);
		}
		System.out.println("Object contents " + c);

	}
}
