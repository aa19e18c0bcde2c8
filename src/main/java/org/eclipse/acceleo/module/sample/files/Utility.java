package org.eclipse.acceleo.module.sample.files;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JOptionPane;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.ActivityEdge;
import org.eclipse.uml2.uml.ActivityNode;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.PackageableElement;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.VisibilityKind;

public class Utility {
	
	/**
	 * Depth-first walk along outgoing edges from oAction, looking for an edge whose target is
	 * decNode. The first such edge found ends the walk with true. When destroy is set, only that
	 * one edge is destroyed. Each node is walked once, so a cycle that doesn't pass through decNode
	 * ends the walk there.
	 */
	public Boolean isWhileBranch(ActivityNode decNode, ActivityNode oAction, Boolean destroy){
		// A new visited set is made on every public call, so separate checks never share visited
		// nodes.
		return isWhileBranch(decNode, oAction, destroy, new HashSet<ActivityNode>());
	}
	
	private Boolean isWhileBranch(ActivityNode decNode, ActivityNode oAction, Boolean destroy, Set<ActivityNode> visited){
		Boolean result = false;
		// Set.add returns false for a node already seen, which is what stops the walk on cycles.
		// The recursion never enters decNode itself, because an edge into decNode ends the walk
		// before recursing.
		if(!visited.add(oAction)){
			return result;
		}
		
		EList<ActivityEdge> out = oAction.getOutgoings();
		
		for(int i=0; i<out.size();i++){
			
			// The target check comes before recursion. For example, in a graph A→B→decNode, the
			// walk from A recurses into B, and B's edge hits decNode and returns true.
			if(out.get(i).getTarget().equals(decNode)){
				if(destroy){
					out.get(i).destroy();
				}
				result = true;
				return result;
				
			}else{
				result = isWhileBranch(decNode, out.get(i).getTarget(), destroy, visited);				
				if (result){
					return result;
				}
			}		
		}		
		return result;		
	}
	
	/**
	 * A loop's decision node needs at least one entering edge plus one edge coming back from the
	 * loop body. With fewer than two incoming edges it can't be a loop, so no walk is made.
	 */
	public Boolean isWhile(ActivityNode decNode){
		
		if(decNode.getIncomings().size()<2){
			return false;
		}
		else{		
	
		boolean res = false;		
		EList<ActivityEdge> out = decNode.getOutgoings();		
		for(int i = 0; i<out.size(); i++){
			
			// Passes destroy=false, so this check never changes the model. The first branch that
			// leads back to decNode decides the result.
			res = isWhileBranch(decNode, out.get(i).getTarget(),false);
			if (res){
				return res;
			}			
		}
		return res;
	}
	
	}
	
	/**
	 * Scans the incoming edges of action, not the outgoing edges of decNode. It is true if any
	 * edge from decNode to action has a guard.
	 */
	public boolean hasGuards(ActivityNode decNode, ActivityNode action){
		boolean res = false;
		EList<ActivityEdge> inc = action.getIncomings();
		for(int i = 0; i<inc.size(); i++){
			if(inc.get(i).getSource().equals(decNode)){
				if(inc.get(i).getGuard()!=null){
					res=true;
				}
			}
		}
		return res;
	}
	
	/**
	 * Every matching guarded edge overwrites res, so the last one in the incoming list wins. With
	 * no guarded edge from decNode, the result is "".
	 */
	public String getGuard(ActivityNode decNode, ActivityNode action){
		String res = "";
		EList<ActivityEdge> inc = action.getIncomings();
		for(int i = 0; i<inc.size(); i++){
			if(inc.get(i).getSource().equals(decNode)){
				if(inc.get(i).getGuard()!=null){
					res=inc.get(i).getGuard().stringValue();
				}
			}
		}
		
		return res;
	}
	
	public EList<org.eclipse.uml2.uml.Class> getClassesFromRoot(org.eclipse.uml2.uml.Package p){
		EList<PackageableElement> elements = p.getPackagedElements();
		EList<org.eclipse.uml2.uml.Class> classes = new BasicEList<org.eclipse.uml2.uml.Class>();
		for(int i = 0; i<elements.size(); i++){
			// Compares the runtime class name exactly, so an element whose implementation class
			// only extends ClassImpl is skipped, unlike with instanceof. Only direct packaged
			// elements are scanned, not nested packages.
			if(elements.get(i).getClass().getName().equals("org.eclipse.uml2.uml.internal.impl.ClassImpl")){
				classes.add((org.eclipse.uml2.uml.Class) elements.get(i));
			}
		}
		return classes;
	}

	/**
	 * For class Foo in package b nested in a under the Model, this gives "a_b_foo". For Foo placed
	 * directly in the Model, it gives "foo".
	 */
	public String getNameFile(org.eclipse.uml2.uml.Class c){
		String name = "";
		if(c.getPackage() instanceof Model){
			name = c.getName().toLowerCase();
		}else{
			name= getPackageFullName(c.getPackage(), "_")+"_"+c.getName(); 
			name=name.toLowerCase();
		}
		return name;
	}
	
	public String getPackageFullName(org.eclipse.uml2.uml.Package p, String concat){
		
		// The recursion ends at the package owned directly by a Model, so the model's own name
		// never appears in the result. The nesting chain must reach a Model for the recursion to
		// end.
		if(p.getNestingPackage() instanceof Model){
			return p.getName();
		}
		return getPackageFullName(p.getNestingPackage(), concat)+concat+p.getName();
	}
	

	

	/**
	 * With two or more superclasses, constructing the exception also shows an error dialog before
	 * it is thrown.
	 */
	public Boolean isSubclass(org.eclipse.uml2.uml.Class c) throws MultipleInheritance {		
		if(c.getSuperClasses().size()>1){
			throw new MultipleInheritance("Multiple inheritance", c);
		}else if(c.getSuperClasses().size()==1){
			return true;			 
		}else{
			return false;
		}
	}
	
	public Boolean implementsInterfaces (org.eclipse.uml2.uml.Class c){
		if(c.getImplementedInterfaces().size()>0){
			return true;
		}else{
			return false;
		}
	}
	
	
	/**
	 * Throws through isSubclass on multiple inheritance. For superclass Base with interface I1,
	 * the result is "Base and I1".
	 */
	public String getInheritance(org.eclipse.uml2.uml.Class c) throws MultipleInheritance{
		String res = "";
		if(isSubclass(c)){
			
			res = c.getSuperClasses().get(0).getName();
		}	

		EList<Interface> inter = c.getImplementedInterfaces();
		for(int i =0; i<inter.size(); i++){
				res= res+" and "+inter.get(i).getName();		
		}	
		return res;
	}
	
	
	
	public boolean hasPublicAttributes(org.eclipse.uml2.uml.Class c){
		// getAllAttributes includes inherited attributes. Static attributes are ignored in all the
		// visibility checks that follow.
		EList<Property> att = c.getAllAttributes();
		for(int i =0; i<att.size(); i++){
			Property p = att.get(i);
			if(!p.isStatic() && p.getVisibility()==VisibilityKind.PUBLIC_LITERAL){
				return true;
			}
		}
		return false;
	}
	
	
	
	public boolean hasPrivateAttributes(org.eclipse.uml2.uml.Class c){
		EList<Property> att = c.getAllAttributes();
		for(int i =0; i<att.size(); i++){
			Property p = att.get(i);
			if(!p.isStatic() && p.getVisibility()==VisibilityKind.PRIVATE_LITERAL){
				return true;
			}
		}
		return false;
	}
	
	public boolean hasPrivateInterfaceAttributes(org.eclipse.uml2.uml.Class c){
		EList<Property> att = c.getAllAttributes();
		for(int i =0; i<att.size(); i++){
			Property p = att.get(i);
			// Counts only a private attribute that also matches an interface attribute by name,
			// visibility and type.
			if(!p.isStatic() && p.getVisibility()==VisibilityKind.PRIVATE_LITERAL && implementsAttribute(p, c)){
				return true;
			}
		}
		return false;
	}
	
	
	public boolean hasProtectedAttributes(org.eclipse.uml2.uml.Class c){
		EList<Property> att = c.getAllAttributes();
		for(int i =0; i<att.size(); i++){
			Property p = att.get(i);
			if(!p.isStatic() && p.getVisibility()==VisibilityKind.PROTECTED_LITERAL){
				return true;
			}
		}
		return false;
	}
	
	public boolean hasProtectedInterfaceAttributes(org.eclipse.uml2.uml.Class c){
		EList<Property> att = c.getAllAttributes();
		for(int i =0; i<att.size(); i++){
			Property p = att.get(i);
			if(!p.isStatic() && p.getVisibility()==VisibilityKind.PROTECTED_LITERAL && implementsAttribute(p, c)){
				return true;
			}
		}
		return false;
	}
	
	
	public boolean hasAbstractMethods(org.eclipse.uml2.uml.Class c){
		EList<Operation> op = c.getAllOperations();
		for(int i =0; i<op.size(); i++){
			Operation o = op.get(i);
			if(o.isAbstract()){
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Makes the same superclass count as isSubclass, but reports the error with a dialog and a
	 * boolean instead of throwing.
	 */
	public boolean MultipleInheritance(org.eclipse.uml2.uml.Class c){
		if(c.getSuperClasses().size()>1){
			 JOptionPane.showMessageDialog(null,"Invalid model, because you define multiple inheritance in " +c.getName(), "Multiple inheritance", JOptionPane.ERROR_MESSAGE);
			return true;
		}
		return false;
		
	}
	
	/**
	 * Classes are matched by simple name against every class in the model, so classes with the
	 * same name in different packages would all be added. contains keeps each class in the result
	 * once.
	 */
	public EList<org.eclipse.uml2.uml.Class> getDependenciesFromAttributes(org.eclipse.uml2.uml.Class c){
		EList<Property> attr = c.getAllAttributes();
		EList<org.eclipse.uml2.uml.Class> classes = new BasicEList<org.eclipse.uml2.uml.Class>();
		EList<org.eclipse.uml2.uml.Class> classesToReturn = new BasicEList<org.eclipse.uml2.uml.Class>();
		
		for(int i =0; i<attr.size(); i++){
		
			if(attr.get(i).getType().getModel().equals(c.getModel())){
				// The model's class list is rebuilt for each attribute whose type belongs to the
				// same model.
				classes=getClassesFromAModel(c.getModel());
				for(int j=0; j<classes.size();j++){
					if(classes.get(j).getName().equals(attr.get(i).getType().getName()) && !classesToReturn.contains(classes.get(j))){
						classesToReturn.add(classes.get(j));
					}
				}
			}	
		}	
		return classesToReturn;
	}
	
	/**
	 * getOwnedParameters can include return parameters, so return types count as dependencies.
	 * Unlike the attribute version, this list has no duplicate check, so a class used by two
	 * parameters appears twice.
	 */
	public EList<org.eclipse.uml2.uml.Class> getDependenciesFromOperations (org.eclipse.uml2.uml.Class c){
		
		EList<Operation> op = c.getAllOperations();
		EList<Parameter> par = new BasicEList<Parameter>();
		EList<org.eclipse.uml2.uml.Class> classes = new BasicEList<org.eclipse.uml2.uml.Class>();
		EList<org.eclipse.uml2.uml.Class> classesToReturn = new BasicEList<org.eclipse.uml2.uml.Class>();
		for(int i =0; i<op.size(); i++){
			par.addAll(op.get(i).getOwnedParameters());
		}
	
		for(int i =0; i<par.size(); i++){
		
			if(par.get(i).getType().getModel().equals(c.getModel())){
				classes=getClassesFromAModel(c.getModel());
				for(int j=0; j<classes.size();j++){
					if(classes.get(j).getName().equals(par.get(i).getType().getName())){
						classesToReturn.add(classes.get(j));
					}
				}
			}	
		}	
		return classesToReturn;

	}
	
	/**
	 * allOwnedElements walks the whole containment tree, and instanceof also accepts subtypes of
	 * Class. This finds more than getClassesFromRoot does.
	 */
	public EList<org.eclipse.uml2.uml.Class> getClassesFromAModel(Model m){
		EList<Element> e = m.allOwnedElements();
		EList<org.eclipse.uml2.uml.Class> classes = new BasicEList<org.eclipse.uml2.uml.Class>();
		for(int i = 0; i<e.size(); i++){
			if(e.get(i) instanceof org.eclipse.uml2.uml.Class){
				classes.add((org.eclipse.uml2.uml.Class) e.get(i));
			}
		}
		return classes;
	}
	
	
	public boolean containClass(EList<org.eclipse.uml2.uml.Class> gc, org.eclipse.uml2.uml.Class c){		
		return gc.contains(c);	
	}
	
	
	/**
	 * Worked example: "M::p::q::Foo" becomes "p::q::Foo", then "p_q_Foo", then "p_q_Foos.Foo".
	 * Only the first "::" segment is dropped.
	 */
	public String getQualifiedNameFromType(Type t){
		String name = t.getQualifiedName();
		name = name.substring(name.indexOf("::")+2, name.length());
		name= name.replace("::", "_");
		name = name.concat("s.").concat(t.getName());
		
		return name;
		
	}
	
	public boolean implementsOperation(Operation op, org.eclipse.uml2.uml.Class c){
					
		// getAllImplementedInterfaces includes interfaces inherited through superclasses, so an
		// operation can be satisfied by an ancestor's interface.
		EList<Interface> listInterface = c.getAllImplementedInterfaces();			
		
		for(int i =0; i<listInterface.size(); i++){
					
			if(this.implementsOperation(op, listInterface.get(i))){
				return true;
			}
							
		}
		
		return false;
	}
	
	public boolean implementsOperation(Operation op, Interface inter){		
		EList<Operation> opInter = inter.getAllOperations();			
		for(int i =0; i<opInter.size(); i++){
			
			// Name and visibility must match first. Only then are the parameter lists compared, by
			// position.
			if(opInter.get(i).getName().equals(op.getName())  && opInter.get(i).getVisibility().equals(op.getVisibility())){				
				EList<Parameter> parInter = opInter.get(i).getOwnedParameters();			
				EList<Parameter> parClass = op.getOwnedParameters();
				if(sameParameters(parInter,parClass)){
					return true;
				}
				
				
			}			
		}
		return false;
	}
	public boolean implementsAttribute(Property p, org.eclipse.uml2.uml.Class c){		
		EList<Interface> listInterface = c.getAllImplementedInterfaces();			
		for(int i =0; i<listInterface.size(); i++){	
			if(this.implementsAttribute(p, listInterface.get(i))){
				return true;
			}							
		}
		return false;
	}
	
	public boolean implementsAttribute(Property p, Interface inter){
		EList<Property> attInter = inter.getAllAttributes();			
		for(int i =0; i<attInter.size(); i++){
			
			// An attribute counts as coming from an interface when name, visibility and type all
			// match. Equality of type is by object, not by name.
			if((attInter.get(i).getName().equals(p.getName())	)&& 
					attInter.get(i).getVisibility().equals(p.getVisibility()) && attInter.get(i).getType().equals(p.getType())){			
				return true;
			}
				
		}
		return false;
	}
	
	/*Return true if it has at least one attribute that is not
	 * defined in an interface*/
	public boolean hasTaskAttribute(org.eclipse.uml2.uml.Class c){
		EList<Property> attClass = c.getAllAttributes();	
		for(int i =0; i<attClass.size(); i++){		
		// For a class with no attributes, the loop never runs and the result is false.
		if(!implementsAttribute(attClass.get(i), c)){
			return true;
		}
		}	
		return false;
	}
	
	
	/*
	 * Return true if every one of its operations
	 * is defined in one of its interfaces*/
	public boolean hasInterfaceOperations(org.eclipse.uml2.uml.Class c){

		// For a class with no operations, the result is true, because no operation can fail the
		// check.
		EList<Operation> op = c.getAllOperations();
	
		for(int i =0; i<op.size(); i++){
			
			if(!this.implementsOperation(op.get(i), c)){
				return false;
			}
							
		}
		return true;		
	}
	
	
	
	/*Return true if it has a Priority attribute 
	 * not defined in an interface*/
	public boolean hasTaskPriorityAttribute(org.eclipse.uml2.uml.Class c){
		
		EList<Property> attClass = c.getAllAttributes();	
		for(int i =0; i<attClass.size(); i++){		
		if(!implementsAttribute(attClass.get(i), c)){
			// Compares the type's simple name with the literal "System.Priority", not the
			// qualified name.
			if(attClass.get(i).getType().getName().equals("System.Priority")){
				return true;
			}
			}

		}	
		return false;
	}
	
	
	public boolean implementsAllAttributes(Interface inter, org.eclipse.uml2.uml.Class c){		
		EList<Property> attInter = inter.getAllAttributes();
		EList<Property> attClass = c.getAllAttributes();
		// Each flag records whether one interface attribute found a matching class attribute. The
		// result is true only if every flag is set.
		boolean flag[] = new boolean[attInter.size()];
		// An interface with no attributes is satisfied by any class.
		if(attInter.size()==0){
			return true;
		}
		for(int i =0; i<attInter.size(); i++){
			flag[i]=false;
		for(int j =0; j<attClass.size(); j++){
			
			if((attInter.get(i).getName().equals(attClass.get(j).getName())	)&& 
					attInter.get(i).getVisibility().equals(attClass.get(j).getVisibility()) && attInter.get(i).getType().equals(attClass.get(j).getType())){			
				flag[i] = true;
			}
		}
		}
		for(int i=0; i<flag.length; i++){
			if(!flag[i]){
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Works like implementsAllAttributes but for operations. A class operation matches when its
	 * name and visibility match and sameParameters accepts its parameters.
	 */
	public boolean implementsAllmethods(Interface inter, org.eclipse.uml2.uml.Class c){		
		EList<Operation> opInter = inter.getAllOperations();			
		EList<Operation> opClass = c.getAllOperations();
		boolean flag[] = new boolean[opInter.size()];
	
		if(opInter.size()==0){
			return true;
		}
		
		for(int i =0; i<opInter.size(); i++){
			flag[i]= false;
			
			for(int j =0; j<opClass.size(); j++){
					
			if(opInter.get(i).getName().equals(opClass.get(j).getName())  && opInter.get(i).getVisibility().equals(opClass.get(j).getVisibility())){				
				EList<Parameter> parInter = opInter.get(i).getOwnedParameters();			
				EList<Parameter> parClass = opClass.get(j).getOwnedParameters();
				
				if(sameParameters(parInter,parClass)){
					flag[i]=true;				
				}				
			}
			}
		}		
		for(int i=0; i<flag.length; i++){
			if(!flag[i]){
				return false;
			}
		}		
		return true;
	}
	
	/**
	 * Parameters are compared by position, so the same parameters in a different order don't
	 * match. Both name and type must be equal.
	 */
	private boolean sameParameters(EList<Parameter> parInter,EList<Parameter> parClass){
		boolean flag[] = new boolean[parInter.size()];
		
		// Lists of different length are rejected before any element is read, which keeps
		// parClass.get(i) within range.
		if(parInter.size()!=parClass.size()){
			return false;
		}
		
		for(int i =0; i<parInter.size(); i++){
			
			flag[i]=false;
			
			if(parClass.size()==parInter.size()){
				// Prints both type names to standard output for every pair compared, each time an
				// operation match is attempted.
				System.out.println(parInter.get(i).getType().getName());
				System.out.println(parClass.get(i).getType().getName());
				if(parInter.get(i).getName().equals(parClass.get(i).getName()) && 
						parInter.get(i).getType().equals(parClass.get(i).getType())){
					
					flag[i]=true;
				}
			}
		}
		
		for(int i=0; i<flag.length; i++){
			if(!flag[i]){
				return false;
			}
		}
		return true;

	}
	
	
	/**
	 * Uses the same test as hasTaskPriorityAttribute but returns the name of the first attribute
	 * that passes, or null when none does.
	 */
	public String getFirstPriorityParameter(org.eclipse.uml2.uml.Class c){
		
			EList<Property> attClass = c.getAllAttributes();	
			for(int i =0; i<attClass.size(); i++){	
			if(attClass.get(i).getType().getName().equals("System.Priority") && !implementsAttribute(attClass.get(i), c)){
				
					return attClass.get(i).getName();
				}
			}
			return null;
		
	}
	
	public boolean hasStereotype(org.eclipse.uml2.uml.Class c, String qualifiedNameStereotype){
		// getAppliedStereotype looks up the stereotype by its qualified name and gives null when
		// it isn't applied.
		if(c.getAppliedStereotype(qualifiedNameStereotype)!=null){
			return true;
		}		
		return false;
	}
	
	public boolean rtUnitIsMain(org.eclipse.uml2.uml.Class c){
		// Reads the isMain property of the MARTE RtUnit stereotype. The value is cast to Boolean
		// and then unboxed to boolean.
		Stereotype s = c.getAppliedStereotype("MARTE::MARTE_DesignModel::HLAM::RtUnit");
		return (Boolean) c.getValue(s, "isMain");
	}
	
	/**
	 * The dialog opens in the constructor, so it appears as soon as the exception is created, even
	 * if a caller later catches it.
	 */
	static class MultipleInheritance extends Exception{		
		private static final long serialVersionUID = 1L;
		public MultipleInheritance(String msg, org.eclipse.uml2.uml.Class c){
			super(msg);
			JOptionPane.showMessageDialog(null,"Invalid model, because you define multiple inheritance in " +c.getName(), msg, JOptionPane.ERROR_MESSAGE);
			
		}
		
	}
	
}
