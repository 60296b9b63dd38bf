/*
 * Describes one kind of package element: its name, the ordered fields that form its business key,
 * capability flags, and the directory name plus path predicate used to recognise its files.
 * Instances come from Builder, which collects settings, calls the overridable create hook, then
 * writes the flags onto the new object. Key extraction, key-only copies, equality filters and sort
 * order over Jackson ObjectNodes all walk the key elements in the order they were added.
 * createTransformation derives method and class names from the type name and joins a supplier and
 * a consumer by reflection.
 */
package net.galsazo.pckg.transform.descriptor;

import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;

import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.BusinessKeyBuilder;
import net.galsazo.pckg.processing.ConsumerFactory;
import net.galsazo.pckg.processing.SupplierFactory;
import net.galsazo.pckg.processing.filter.ItemFilter;
import net.galsazo.pckg.transform.Transformation;

import org.apache.commons.lang3.tuple.Pair;

/**
 * This holds the information about package-elements:
 * <ul>
 * <li>Name</li>
 * <li>BusinessKey-Description</li>
 * <li>Transformations (for import and export)</li>
 * </ul>
 */
public class TypeDescriptor {
	boolean experimental=false;
	boolean includeDataRequired=false;
	boolean includeDataOffered=false;
	boolean preferencesPossible=false;
	boolean ignoreUserGroup=false;
	boolean ignoreDataEntitlements=false;
	boolean isPlain=false;
		
	/**
	 * Left is the top-level directory name that TypeDescriptors matches; right decides which paths
	 * inside it belong to this type. The constructor defaults it to the type name and an
	 * accept-all predicate.
	 */
	Pair<String, Predicate<Path>> pathResolver;
	
	public static Builder builder(String type) {
		return new Builder(type);
	}
	
	
	private final String typeName;
	private final List<BusinessKeyElementDescriptor> businessKey;
	private final List<String> businessKeyFields;

	protected TypeDescriptor(String typeName, List<BusinessKeyElementDescriptor> businessKey) {
		super();
		this.typeName = typeName;
		// Guava copies the caller's list, so later addBusinessKeyElement calls on a reused Builder
		// leave this descriptor unchanged, and a null element makes the copy throw.
		this.businessKey = ImmutableList.copyOf(businessKey);
		this.businessKeyFields = ImmutableList.copyOf(businessKey.stream().map(BusinessKeyElementDescriptor::getName).collect(Collectors.toList()));
		this.pathResolver=Pair.of(typeName, x -> true);
	}

	public String getName() {
		return typeName;
	}
	
	public boolean isExperimental() {
		return experimental;
	}

	public boolean isIncludeDataRequired() {
		return includeDataRequired;
	}
	
	public boolean isIncludeDataOffered() {
		return includeDataOffered;
	}

	public boolean canHavePreferences() {
		return preferencesPossible;
	}
	
	public boolean canIgnoreUserGroup() {
		return ignoreUserGroup;
	}
	
	public boolean canIgnoreDataEntitlements() {
		return ignoreDataEntitlements;
	}

	public boolean isPlain() {
		return isPlain;
	}
	
	public List<BusinessKeyElementDescriptor> businessKeyDescriptor() {
		return businessKey;
	}

	public List<String> businessKeyFields() {
		return businessKeyFields;
	}

	/**
	 * Feeds each key element, in declared order and with its required flag, into a builder
	 * pre-sized to the element count; BusinessKeyBuilder decides how absent fields are handled.
	 */
	public BusinessKey businessKey(ObjectNode item) {
		BusinessKeyBuilder businessKeyBuilder = new BusinessKeyBuilder(this.businessKey.size());
		for (BusinessKeyElementDescriptor elem : businessKeyDescriptor()) {
			businessKeyBuilder.add(item, elem.getName(), elem.isRequired());
		}
		return businessKeyBuilder.build();
	}

	/**
	 * Copies only the key fields into a new node from the same factory; a key field absent from
	 * item becomes an explicit JSON null, because Jackson's set stores a null value as a null
	 * node.
	 */
	public ObjectNode businessKeyNode(ObjectNode item) {
		ObjectNode retVal = item.objectNode();
		for (String field : this.businessKeyFields) {
			retVal.set(field, item.get(field));
		}
		return retVal;
	}

	public ItemFilter itemFilter(ObjectNode item) {
		// Values are captured from item now, not when the filter runs; a missing field reads as
		// "", so key (name, label) with item {name:"A"} gives [(name,"A"),(label,"")].
		List<Pair<String, String>> elements = businessKeyDescriptor().stream().map(part -> Pair.of(part.getName(), item.path(part.getName()).asText(""))).collect(Collectors.toList());
		if (elements.isEmpty()) {
			return ItemFilter.TRUE;
		}
		// Accepted nodes come back unchanged and rejected ones become MissingNode; with the
		// example above, {name:"A"} passes while {name:"A",label:"x"} fails on label.
		return (jsonNode -> {
			for (Pair<String, String> element : elements) {
				if (!jsonNode.path(element.getKey()).asText("").equals(element.getValue())) {
					return MissingNode.getInstance();
				}
			}
			return jsonNode;
		});
	}

	/**
	 * Compares the text of each key element in turn and stops at the first difference; missing
	 * fields read as "" and so sort first, and numbers compare as text, so "10" sorts before "9".
	 */
	public Comparator<ObjectNode> comparator() {
		return (o1, o2) -> {
			for (BusinessKeyElementDescriptor part : businessKeyDescriptor()) {
				int val = o1.path(part.getName()).asText("").compareTo(o2.path(part.getName()).asText(""));
				if (val != 0) {
					return val;
				}
			}
			return 0;
		};	
	}

	Pair<String, Predicate<Path>> getPathResolver() {
		return pathResolver;
	}
	
	/**
	 * A type named Group resolves to SupplierFactory.getGroupSupplier,
	 * ConsumerFactory.getGroupConsumer and class net.galsazo.pckg.transform.TransformGroup, so
	 * these names must match exactly, case included.
	 */
	public Transformation createTransformation(SupplierFactory supplier, ConsumerFactory consumer) {
		try {
			Object from = SupplierFactory.class.getMethod("get" + getName() + "Supplier").invoke(supplier);
			Object to = ConsumerFactory.class.getMethod("get" + getName() + "Consumer").invoke(consumer);
			if (from != null && to != null) {
				Constructor<?>[] constructors = Class.forName("net.galsazo.pckg.transform.Transform" + getName()).getConstructors();
				// Takes the first public two-argument constructor whose parameters accept the
				// runtime classes of both objects; getConstructors has no fixed order, so if
				// several fit, the choice is not predictable.
				for (Constructor<?> constructor : constructors) {
					Class<?>[] parameterTypes = constructor.getParameterTypes();
					if (parameterTypes.length == 2) {
						if (parameterTypes[0].isAssignableFrom(from.getClass()) && parameterTypes[1].isAssignableFrom(to.getClass())) {
							return (Transformation) constructor.newInstance(from, to);
						}
					}
				}
				throw new RuntimeException("No public transformation found for: " + getName());
			}
			return null;
		} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException | ClassNotFoundException | InstantiationException e) {
			throw new RuntimeException("Cannot create transformation!", e);
		}
	}


	/**
	 * With name required and label optional, this prints "Group", then " business key: ", then "
	 * name" and "  label (optional)" on separate lines; an empty key prints "undefined" after the
	 * label instead.
	 */
	public void printTo(PrintStream out) {
		out.println(getName());
		out.print(" ");
		out.print("business key: ");
		if (businessKey.isEmpty()) {
			out.println("undefined");
		} else {
			out.println();
			for (BusinessKeyElementDescriptor descriptor : businessKey) {
				out.print("  ");
				out.print(descriptor.getName());
				if (!descriptor.isRequired()) {
					out.print(" (optional)");
				}
				out.println();
			}
		}
	}
	
	public static class Builder {
		String type;
		List<BusinessKeyElementDescriptor> businessKeyElements=new ArrayList<>();
		
		boolean experimental=false;
		boolean includeDataRequired=false;
		boolean includeDataOffered=false;
		boolean canHavePreferences=false;
		boolean canHaveIgnoreUserGroup=false;
		boolean canHaveIgnoreDataEntitlements=false;
		boolean isPlain=false;
		
		Pair<String, Predicate<Path>> pathResolver;
		
		
		public Builder(String type) {
			this.type=type;
		}
		
		public Builder addBusinessKeyElement(String name,boolean required) {
			businessKeyElements.add(new BusinessKeyElementDescriptor(name, required));
			return this;
		}

		public Builder setExperimental(boolean experimental) {
			this.experimental=experimental;
			return this;
		}
		/**
		 * Also sets includeDataOffered, so call order matters:
		 * setIncludeDataRequired(true).setIncludeDataOffered(false) leaves offered false, while
		 * the reverse order leaves both true.
		 */
		public Builder setIncludeDataRequired(boolean value) {
			includeDataRequired=value;
			includeDataOffered=value;
			return this;
		}
		public Builder setIncludeDataOffered(boolean value) {
			includeDataOffered=value;
			return this;
		}
		public Builder setCanHavePreferences(boolean value) {
			canHavePreferences=value;
			return this;
		}
		public Builder setCanIgnoreUserGroup(boolean value) {
			canHaveIgnoreUserGroup=value;
			return this;
		}
		public Builder setCanIgnoreDataEntitlements(boolean value) {
			canHaveIgnoreDataEntitlements=value;
			return this;
		}
		public Builder setPathResolver(Pair<String, Predicate<Path>> pathResolver) {
			this.pathResolver = pathResolver;
			return this;
		}
		
		public Builder setIsPlain(boolean value) {
			this.isPlain = value;
			return this;
		}
		
		/**
		 * Overriding this lets a subclass return its own TypeDescriptor type; the flags are still
		 * false while it runs and are copied on afterwards by build.
		 */
		protected TypeDescriptor create(String type, List<BusinessKeyElementDescriptor> businessKeyElements) {
			return new TypeDescriptor(type, businessKeyElements);
		}
		
		public TypeDescriptor build() {
			TypeDescriptor retVal=create(type, businessKeyElements);
			retVal.experimental=experimental;
			retVal.includeDataRequired=includeDataRequired;
			retVal.includeDataOffered=includeDataOffered;
			retVal.preferencesPossible=canHavePreferences;
			retVal.ignoreUserGroup=canHaveIgnoreUserGroup;
			retVal.ignoreDataEntitlements=canHaveIgnoreDataEntitlements;
			retVal.isPlain=isPlain;
			if(pathResolver != null) {
				retVal.pathResolver=pathResolver;
			}
			return retVal;
		}
	}
}
