/*
 * Stands in for an entity by its qualified name alone: getQualifiedName returns the string passed
 * to the constructor, and every other method shown throws UnsupportedOperationException. This
 * covers element and association lookup, annotations, actions, functions, the query, the simple
 * name and the qualifier. Handing an instance to code that reads anything beyond the qualified
 * name fails at runtime rather than returning empty results. No state is held except the name, so
 * instances are immutable and equal names produce behaviourally identical objects.
 */
package com.sap.cds.services.impl.utils;

import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsParameter;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.Optional;
import java.util.stream.Stream;

public class NameOnlyCdsEntity implements CdsEntity
{
    /**
     * The only state; the constructor stores it without checking it.
     */
    private final String entityName;

    public NameOnlyCdsEntity(String entityName)
    {
        this.entityName = entityName;
    }

    @Override
    public CdsElement getElement(String name)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Optional<CdsElement> findElement(String name)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public CdsElement getAssociation(String name)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Optional<CdsElement> findAssociation(String name)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Stream<CdsElement> elements()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getQualifiedName()
    {
        // Returned exactly as given, null included, since the constructor does no validation.
        return entityName;
    }

    @Override
    public Stream<CdsAnnotation<?>> annotations()
    {
        throw new UnsupportedOperationException();

    }

    public boolean isAbstract()
    {
        throw new UnsupportedOperationException();
    }

    public boolean isView()
    {
        throw new UnsupportedOperationException();
    }

    public boolean isProjection()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Optional<CqnSelect> query()
    {
        throw new UnsupportedOperationException();
    }

    public Stream<CdsParameter> params()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Stream<CdsAction> actions()
    {
        throw new UnsupportedOperationException();
    }

    public CdsAction getAction(String name)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Optional<CdsAction> findAction(String name)
    {
        throw new UnsupportedOperationException();
    }

    public Stream<CdsFunction> functions()
    {
        throw new UnsupportedOperationException();
    }

    public CdsFunction getFunction(String name)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Optional<CdsFunction> findFunction(String name)
    {
        throw new UnsupportedOperationException();
    }

    public <T> Optional<CdsAnnotation<T>> findAnnotation(String name)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getName()
    {
        // The unqualified name is not derived from entityName, so callers needing any name must
        // use getQualifiedName.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getQualifier()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public <S extends CdsStructuredType> S getTargetOf(String path)
    {
        // Path resolution needs elements, which this type does not have, so it throws like the
        // other lookups.
        throw new UnsupportedOperationException();
    }

}
