/*
 * Static wrappers that pass each argument unchanged to the TypeFactory method of the same name and
 * return its result, so callers can reach those factory methods through this class. Nothing is
 * checked or converted here.
 */
package types;

import typemodel.KotlinType;
import typemodel.TypeTransform;
import typesystem.TypeSystem;

import java.util.List;

public abstract class ComplexTypesKt {
    public static final SimpleType createTypeWithArguments(KotlinType type, List list, List otherList) {
        return TypeFactory.createTypeWithArguments(type, list, otherList);
    }

    public static final SimpleType createTypeForClass(TypeSystem system, TypeTransform transform) {
        return TypeFactory.createTypeForClass(system, transform);
    }

    public static final SimpleType createNonNullType(KotlinType type) {
        return TypeFactory.createNonNullType(type);
    }

    public static final SimpleType createTypeWithTransform(TypeSystem system, TypeTransform transform) {
        return TypeFactory.createTypeWithTransform(system, transform);
    }

    /**
     * Unlike the others, this one returns a plain List, the result of
     * TypeFactory.createTypeArguments.
     */
    public static final List createTypeArguments(TypeSystem system, List list, boolean flag) {
        return TypeFactory.createTypeArguments(system, list, flag);
    }
}
