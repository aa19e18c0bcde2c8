/*
 * Loads the UML model named by the first argument, then prints one line per class that Utility
 * collects: its file name, its inheritance text and the classes its attributes and operations use.
 * It then prints each decision node in the model with its loop flag and the guard toward each
 * outgoing target.
 */
package org.eclipse.acceleo.module.sample.main;

import org.eclipse.acceleo.module.sample.files.Utility;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.uml2.uml.ActivityEdge;
import org.eclipse.uml2.uml.DecisionNode;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.resources.util.UMLResourcesUtil;

/**
 * Does the part of the templates' host, and no more: loads the .uml model file given as the first
 * argument and calls a Utility on its elements as the templates do.
 */
public class Example {

	public static void main(String[] args){
		// init registers the UML packages and resource factories, so the .uml file can be loaded
		// outside a running Eclipse.
		ResourceSet rs = UMLResourcesUtil.init(new ResourceSetImpl());
		Resource r = rs.getResource(URI.createFileURI(args[0]), true);
		// The first root object must be a Model; any other root fails here with
		// ClassCastException.
		Model m = (Model) r.getContents().get(0);
		Utility u = new Utility();

		EList<org.eclipse.uml2.uml.Class> classes = u.getClassesFromAModel(m);
		for(int i = 0; i<classes.size(); i++){
			org.eclipse.uml2.uml.Class c = classes.get(i);
			String line = u.getNameFile(c)+": ";
			try{
				// If getInheritance throws, its message is printed instead, and the loop goes on
				// to the next class.
				line = line+"inherits '"+u.getInheritance(c)+"'";
			}catch(Exception e){
				line = line+e.getMessage();
			}
			line = line+", uses"+names(u.getDependenciesFromAttributes(c))+names(u.getDependenciesFromOperations(c));
			System.out.println(line);
		}

		// allOwnedElements walks the whole containment tree, so decision nodes inside nested
		// activities are reached too.
		EList<Element> elements = m.allOwnedElements();
		for(int i = 0; i<elements.size(); i++){
			if(elements.get(i) instanceof DecisionNode){
				DecisionNode d = (DecisionNode) elements.get(i);
				System.out.println("decision '"+d.getName()+"': isWhile "+u.isWhile(d));
				EList<ActivityEdge> out = d.getOutgoings();
				for(int j = 0; j<out.size(); j++){
					System.out.println("  -> '"+out.get(j).getTarget().getName()+"' guard '"+u.getGuard(d, out.get(j).getTarget())+"'");
				}
			}
		}
	}

	/**
	 * Puts a space before each name: [Customer, Address] gives " Customer Address", and an empty
	 * list gives "".
	 */
	private static String names(EList<org.eclipse.uml2.uml.Class> classes){
		String res = "";
		for(int i = 0; i<classes.size(); i++){
			res = res+" "+classes.get(i).getName();
		}
		return res;
	}
}
