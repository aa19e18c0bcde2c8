/*
 * Checks Utility against small UML models that each test builds in memory with UMLFactory. The
 * tests cover loop detection on decision nodes, guards, class collection, generated names,
 * inheritance, attribute visibility, dependencies, interface conformance, task priority and
 * stereotypes. The multiple-inheritance test starts a background poller before the call under
 * test. The poller finds the dialog that the call opens, records its text and closes it, so the
 * call can return.
 */
package org.eclipse.acceleo.module.sample.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.uml2.uml.Activity;
import org.eclipse.uml2.uml.ActivityEdge;
import org.eclipse.uml2.uml.ActivityNode;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.LiteralString;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.OpaqueExpression;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.VisibilityKind;
import org.eclipse.uml2.uml.resource.UMLResource;
import org.eclipse.uml2.uml.resources.util.UMLResourcesUtil;
import org.junit.Test;

public class UtilityTest {

	/**
	 * JUnit 4 makes a new test object for each test method, so every test gets its own Utility.
	 */
	private final Utility u = new Utility();

	/**
	 * Every model is named M, and the expected names in the names test leave M out: a class in
	 * M::a::b gives "a_b_foo".
	 */
	private static Model model(){
		Model m = UMLFactory.eINSTANCE.createModel();
		m.setName("M");
		return m;
	}

	/**
	 * The edge has no name and is owned by a. It is returned so callers can attach a guard or
	 * later check that it was removed.
	 */
	private static ActivityEdge flow(Activity a, ActivityNode source, ActivityNode target){
		ActivityEdge e = a.createEdge(null, UMLPackage.Literals.CONTROL_FLOW);
		e.setSource(source);
		e.setTarget(target);
		return e;
	}

	/**
	 * Returns the same property, so creation, visibility and a following setIsStatic fit in one
	 * expression.
	 */
	private static Property visible(Property p, VisibilityKind v){
		p.setVisibility(v);
		return p;
	}

	/** The activity of the loop slip: start -> d, d -> A, A -> B, B -> d, A -> C, d -> E. */
	@Test
	public void loops(){
		Activity a = UMLFactory.eINSTANCE.createActivity();
		ActivityNode start = a.createOwnedNode("start", UMLPackage.Literals.INITIAL_NODE);
		ActivityNode d = a.createOwnedNode("d", UMLPackage.Literals.DECISION_NODE);
		ActivityNode nodeA = a.createOwnedNode("A", UMLPackage.Literals.OPAQUE_ACTION);
		ActivityNode nodeB = a.createOwnedNode("B", UMLPackage.Literals.OPAQUE_ACTION);
		flow(a, start, d);
		flow(a, d, nodeA);
		flow(a, nodeA, nodeB);
		ActivityEdge back = flow(a, nodeB, d);
		flow(a, nodeA, a.createOwnedNode("C", UMLPackage.Literals.ACTIVITY_FINAL_NODE));
		flow(a, d, a.createOwnedNode("E", UMLPackage.Literals.ACTIVITY_FINAL_NODE));

		// Only d is expected to report a loop, even though A lies on the same cycle d, A, B, d.
		assertTrue(u.isWhile(d));
		assertFalse(u.isWhile(nodeA));
		assertEquals(6, a.getEdges().size());

		// From A, the walk reaches d again through B, so the result is true. With the third
		// argument true, exactly the closing edge B to d is removed, which takes the edge count
		// from 6 to 5.
		assertTrue(u.isWhileBranch(d, nodeA, true));
		assertEquals(5, a.getEdges().size());
		assertFalse(a.getEdges().contains(back));
		// Only the entry edge is left, so d is no loop any more.
		assertFalse(u.isWhile(d));

		// An inner cycle that doesn't pass through d is walked once, and the walk goes on past it.
		ActivityNode inner = a.createOwnedNode("F", UMLPackage.Literals.OPAQUE_ACTION);
		// F loops onto itself and also leads to d. The walk from F must get past the self loop and
		// still reach d.
		flow(a, inner, inner);
		flow(a, inner, d);
		assertTrue(u.isWhileBranch(d, inner, false));
	}

	@Test
	public void guards(){
		Activity a = UMLFactory.eINSTANCE.createActivity();
		ActivityNode d = a.createOwnedNode("d", UMLPackage.Literals.DECISION_NODE);
		ActivityNode x = a.createOwnedNode("x", UMLPackage.Literals.OPAQUE_ACTION);
		ActivityNode y = a.createOwnedNode("y", UMLPackage.Literals.OPAQUE_ACTION);
		ActivityNode z = a.createOwnedNode("z", UMLPackage.Literals.OPAQUE_ACTION);
		// The guard is a LiteralString whose value is the guard text.
		LiteralString s = (LiteralString) flow(a, d, x).createGuard(null, null, UMLPackage.Literals.LITERAL_STRING);
		s.setValue("n > 0");
		// For an OpaqueExpression guard, the text comes from its bodies.
		OpaqueExpression o = (OpaqueExpression) flow(a, d, y).createGuard(null, null, UMLPackage.Literals.OPAQUE_EXPRESSION);
		o.getBodies().add("else");
		// This edge has no guard: hasGuards is false and getGuard gives "" rather than null.
		flow(a, d, z);

		assertTrue(u.hasGuards(d, x));
		assertEquals("n > 0", u.getGuard(d, x));
		assertEquals("else", u.getGuard(d, y));
		assertFalse(u.hasGuards(d, z));
		assertEquals("", u.getGuard(d, z));
	}

	@Test
	public void classes(){
		Model m = model();
		org.eclipse.uml2.uml.Class top = m.createOwnedClass("Top", false);
		m.createOwnedInterface("I");
		org.eclipse.uml2.uml.Class inner = m.createNestedPackage("p").createOwnedClass("Inner", false);

		assertEquals(Arrays.asList(top), u.getClassesFromRoot(m));
		assertEquals(Arrays.asList(top, inner), u.getClassesFromAModel(m));
		assertTrue(u.containClass(u.getClassesFromAModel(m), inner));
		assertFalse(u.containClass(u.getClassesFromRoot(m), inner));
	}

	@Test
	public void names(){
		Model m = model();
		org.eclipse.uml2.uml.Package b = m.createNestedPackage("a").createNestedPackage("b");
		org.eclipse.uml2.uml.Class foo = b.createOwnedClass("Foo", false);

		// A file name is the package path below the model joined with "_", followed by the
		// lower-cased class name. Bar in M gives "bar", and Foo in a::b gives "a_b_foo".
		assertEquals("bar", u.getNameFile(m.createOwnedClass("Bar", false)));
		assertEquals("a_b_foo", u.getNameFile(foo));
		// The path starts below the model and is joined with the given separator.
		assertEquals("a::b", u.getPackageFullName(b, "::"));
		// Traced for Foo in a::b: the path "a_b", then "Foos", then ".Foo".
		assertEquals("a_b_Foos.Foo", u.getQualifiedNameFromType(foo));
	}

	@Test
	public void inheritance() throws Exception {
		Model m = model();
		org.eclipse.uml2.uml.Class base = m.createOwnedClass("Base", false);
		org.eclipse.uml2.uml.Class sub = m.createOwnedClass("Sub", false);
		sub.createGeneralization(base);
		sub.createInterfaceRealization(null, m.createOwnedInterface("IRun"));
		sub.createInterfaceRealization(null, m.createOwnedInterface("IStop"));

		assertTrue(u.isSubclass(sub));
		assertFalse(u.isSubclass(base));
		assertTrue(u.implementsInterfaces(sub));
		assertFalse(u.implementsInterfaces(base));
		// The general class comes first, then the realized interfaces in creation order, all
		// joined with " and ".
		assertEquals("Base and IRun and IStop", u.getInheritance(sub));
	}

	/** Closes the first modal dialog that shows and answers its title and message. */
	private static Future<String> closeDialog(){
		// The call under test opens a modal dialog, so this poller on its own thread checks every
		// 50 ms for a showing JDialog.
		return Executors.newSingleThreadExecutor().submit(() -> {
			while(true){
				for(Window w : Window.getWindows()){
					if(w instanceof JDialog && w.isShowing()){
						JDialog d = (JDialog) w;
						// The first component of the content pane is cast to JOptionPane, and the
						// text returned is "title: message".
						String seen = d.getTitle()+": "+((JOptionPane) d.getContentPane().getComponent(0)).getMessage();
						// invokeAndWait runs dispose on the event thread and returns only once the
						// dialog is gone.
						SwingUtilities.invokeAndWait(d::dispose);
						return seen;
					}
				}
				Thread.sleep(50);
			}
		});
	}

	/**
	 * If no dialog ever shows, dialog.get() would wait forever; the timeout ends the test after
	 * 60000 ms.
	 */
	@Test(timeout = 60000)
	public void multipleInheritanceShowsDialog() throws Exception {
		Model m = model();
		org.eclipse.uml2.uml.Class twice = m.createOwnedClass("Twice", false);
		twice.createGeneralization(m.createOwnedClass("A", false));
		twice.createGeneralization(m.createOwnedClass("B", false));
		String expected = "Multiple inheritance: Invalid model, because you define multiple inheritance in Twice";

		// The poller is started before the call, so it is already running when the dialog opens.
		Future<String> dialog = closeDialog();
		try{
			// With two generalizations, isSubclass is expected to show the dialog and then throw
			// MultipleInheritance. fail() catches the case where nothing is thrown.
			u.isSubclass(twice);
			fail();
		}catch(Utility.MultipleInheritance e){
			assertEquals("Multiple inheritance", e.getMessage());
		}
		// get waits for the poller and returns the title and message it saw.
		assertEquals(expected, dialog.get());

		// Each poller returns after the first dialog it finds, so every dialog needs a fresh one.
		dialog = closeDialog();
		// MultipleInheritance shows the same dialog but answers true instead of throwing.
		assertTrue(u.MultipleInheritance(twice));
		assertEquals(expected, dialog.get());
	}

	@Test
	public void visibility(){
		Model m = model();
		org.eclipse.uml2.uml.Class t = m.createOwnedClass("T", false);
		Interface i = m.createOwnedInterface("I");
		visible(i.createOwnedAttribute("y", t), VisibilityKind.PRIVATE_LITERAL);
		visible(i.createOwnedAttribute("w", t), VisibilityKind.PROTECTED_LITERAL);
		org.eclipse.uml2.uml.Class a = m.createOwnedClass("A", false);
		a.createInterfaceRealization(null, i);
		visible(a.createOwnedAttribute("x", t), VisibilityKind.PUBLIC_LITERAL);
		visible(a.createOwnedAttribute("y", t), VisibilityKind.PRIVATE_LITERAL);
		visible(a.createOwnedAttribute("w", t), VisibilityKind.PROTECTED_LITERAL);
		a.createOwnedOperation("f", null, null).setIsAbstract(true);
		org.eclipse.uml2.uml.Class b = m.createOwnedClass("B", false);
		// s is public but static, and hasPublicAttributes(b) is still expected to be false.
		visible(b.createOwnedAttribute("s", t), VisibilityKind.PUBLIC_LITERAL).setIsStatic(true);
		visible(b.createOwnedAttribute("y", t), VisibilityKind.PRIVATE_LITERAL);
		visible(b.createOwnedAttribute("w", t), VisibilityKind.PROTECTED_LITERAL);
		b.createOwnedOperation("f", null, null);

		assertTrue(u.hasPublicAttributes(a));
		assertFalse(u.hasPublicAttributes(b));
		assertTrue(u.hasPrivateAttributes(b));
		// T has no attributes at all, so every visibility check on it is false.
		assertFalse(u.hasPrivateAttributes(t));
		assertTrue(u.hasProtectedAttributes(b));
		assertFalse(u.hasProtectedAttributes(t));
		assertTrue(u.hasPrivateInterfaceAttributes(a));
		assertFalse(u.hasPrivateInterfaceAttributes(b));
		assertTrue(u.hasProtectedInterfaceAttributes(a));
		assertFalse(u.hasProtectedInterfaceAttributes(b));
		// Only A's operation f is abstract.
		assertTrue(u.hasAbstractMethods(a));
		assertFalse(u.hasAbstractMethods(b));
	}

	@Test
	public void dependencies(){
		Model m = model();
		org.eclipse.uml2.uml.Class order = m.createOwnedClass("Order", false);
		org.eclipse.uml2.uml.Class customer = m.createOwnedClass("Customer", false);
		org.eclipse.uml2.uml.Class address = m.createOwnedClass("Address", false);
		order.createOwnedAttribute("buyer", customer);
		order.createOwnedAttribute("payer", customer);
		Operation ship = order.createOwnedOperation("ship", null, null);
		ship.createOwnedParameter("from", address);
		ship.createOwnedParameter("to", address);

		// Two attributes of type Customer give Customer once. Each parameter, however, gives its
		// own entry, so Address appears twice.
		assertEquals(Arrays.asList(customer), u.getDependenciesFromAttributes(order));
		assertEquals(Arrays.asList(address, address), u.getDependenciesFromOperations(order));
	}

	/** I declares id and run(a : T, b : Order); C implements both, D has no id and run(b : Order, a : T). */
	@Test
	public void interfaceConformance(){
		Model m = model();
		org.eclipse.uml2.uml.Class t = m.createOwnedClass("T", false);
		org.eclipse.uml2.uml.Class order = m.createOwnedClass("Order", false);
		Interface i = m.createOwnedInterface("I");
		i.createOwnedAttribute("id", t);
		Operation run = i.createOwnedOperation("run", null, null);
		run.createOwnedParameter("a", t);
		run.createOwnedParameter("b", order);
		org.eclipse.uml2.uml.Class c = m.createOwnedClass("C", false);
		c.createInterfaceRealization(null, i);
		Property id = c.createOwnedAttribute("id", t);
		Operation cRun = c.createOwnedOperation("run", null, null);
		cRun.createOwnedParameter("a", t);
		cRun.createOwnedParameter("b", order);
		org.eclipse.uml2.uml.Class d = m.createOwnedClass("D", false);
		d.createInterfaceRealization(null, i);
		d.createOwnedAttribute("count", t);
		Operation dRun = d.createOwnedOperation("run", null, null);
		dRun.createOwnedParameter("b", order);
		dRun.createOwnedParameter("a", t);

		// C's run matches I's run by name and by parameters a : T, b : Order, and the check holds
		// against both C and I.
		assertTrue(u.implementsOperation(cRun, c));
		assertTrue(u.implementsOperation(cRun, i));
		assertTrue(u.implementsAttribute(id, c));
		assertTrue(u.implementsAttribute(id, i));
		assertTrue(u.implementsAllAttributes(i, c));
		assertTrue(u.implementsAllmethods(i, c));
		assertTrue(u.hasInterfaceOperations(c));
		assertFalse(u.hasTaskAttribute(c));

		// D's run has the same parameters in the other order and fails against both, so parameter
		// order matters.
		assertFalse(u.implementsOperation(dRun, d));
		assertFalse(u.implementsOperation(dRun, i));
		assertFalse(u.implementsAttribute(d.getOwnedAttribute("count", t), i));
		// D lacks id, so it does not implement all of I's attributes.
		assertFalse(u.implementsAllAttributes(i, d));
		assertFalse(u.implementsAllmethods(i, d));
		assertFalse(u.hasInterfaceOperations(d));
		assertTrue(u.hasTaskAttribute(d));

		// An interface with no attributes and no operations is implemented by any class.
		Interface empty = m.createOwnedInterface("Empty");
		// With nothing to match, both checks hold for any class.
		assertTrue(u.implementsAllAttributes(empty, d));
		assertTrue(u.implementsAllmethods(empty, d));
	}

	@Test
	public void taskPriority(){
		Model m = model();
		// An attribute typed by the primitive named "System.Priority" is what the priority checks
		// look for.
		PrimitiveType priority = m.createOwnedPrimitiveType("System.Priority");
		org.eclipse.uml2.uml.Class worker = m.createOwnedClass("Worker", false);
		worker.createOwnedAttribute("count", worker);
		visible(worker.createOwnedAttribute("prio", priority), VisibilityKind.PRIVATE_LITERAL);
		Interface i = m.createOwnedInterface("ITask");
		i.createOwnedAttribute("prio", priority);
		org.eclipse.uml2.uml.Class task = m.createOwnedClass("Task", false);
		task.createInterfaceRealization(null, i);
		task.createOwnedAttribute("prio", priority);

		assertTrue(u.hasTaskPriorityAttribute(worker));
		// Returns the name of the matching attribute.
		assertEquals("prio", u.getFirstPriorityParameter(worker));
		// An attribute that an interface declares is not the task's own priority.
		assertFalse(u.hasTaskPriorityAttribute(task));
		// null when no own priority attribute is found.
		assertNull(u.getFirstPriorityParameter(task));
	}

	@Test
	public void stereotypes(){
		ResourceSet rs = UMLResourcesUtil.init(new ResourceSetImpl());
		// Boolean comes from the standard UML primitive types library and Class comes from the UML
		// metamodel, both loaded through the resource set that init prepared.
		PrimitiveType bool = (PrimitiveType) rs.getResource(URI.createURI(UMLResource.UML_PRIMITIVE_TYPES_LIBRARY_URI), true)
				.getEObject("Boolean");
		org.eclipse.uml2.uml.Class metaclass = (org.eclipse.uml2.uml.Class) rs.getResource(URI.createURI(UMLResource.UML_METAMODEL_URI), true)
				.getEObject("Class");
		Profile marte = UMLFactory.eINSTANCE.createProfile();
		marte.setName("MARTE");
		// The nesting gives the qualified name MARTE::MARTE_DesignModel::HLAM::RtUnit that the
		// checks below use.
		Stereotype rtUnit = marte.createNestedPackage("MARTE_DesignModel").createNestedPackage("HLAM").createOwnedStereotype("RtUnit", false);
		rtUnit.createOwnedAttribute("isMain", bool);
		marte.createMetaclassReference(metaclass);
		rtUnit.createExtension(metaclass, false);
		// define builds the profile's Ecore definition; without it the profile and the stereotype
		// cannot be applied.
		marte.define();

		Model m = model();
		m.applyProfile(marte);
		org.eclipse.uml2.uml.Class plain = m.createOwnedClass("Plain", false);
		org.eclipse.uml2.uml.Class unit = m.createOwnedClass("Unit", false);
		unit.applyStereotype(rtUnit);
		// isMain is stored on the stereotype application, where rtUnitIsMain reads it back.
		unit.setValue(rtUnit, "isMain", true);

		assertTrue(u.hasStereotype(unit, "MARTE::MARTE_DesignModel::HLAM::RtUnit"));
		assertFalse(u.hasStereotype(plain, "MARTE::MARTE_DesignModel::HLAM::RtUnit"));
		assertTrue(u.rtUnitIsMain(unit));
	}
}
