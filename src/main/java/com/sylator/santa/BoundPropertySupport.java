package com.sylator.santa;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.Field;

import javafx.beans.value.ObservableValue;

/**
 * Passes changes of an entity's JavaFX properties on to java.beans listeners. Each event carries
 * the entity as its source and the name of the field that holds the property.
 */
public class BoundPropertySupport {

    private final Object bean;
    private final PropertyChangeSupport support;

    public BoundPropertySupport(Object bean) {
        this.bean = bean;
        this.support = new PropertyChangeSupport(bean);
    }

    public void addPropertyChangeSupportFor(ObservableValue<?> property) {
        String name = nameOf(property);
        property.addListener((observable, oldValue, newValue)
                -> support.firePropertyChange(new PropertyChangeEvent(bean, name, oldValue, newValue)));
    }

    public void addChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    public void removeChangeListener(PropertyChangeListener listener) {
        support.removePropertyChangeListener(listener);
    }

    /**
     * The property's own name, or else the name of the bean field that holds it.
     */
    private String nameOf(ObservableValue<?> property) {
        if (property instanceof javafx.beans.property.ReadOnlyProperty) {
            String name = ((javafx.beans.property.ReadOnlyProperty<?>) property).getName();
            if (name != null && !name.isEmpty()) {
                return name;
            }
        }
        for (Class<?> c = bean.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                try {
                    field.setAccessible(true);
                    if (field.get(bean) == property) {
                        return field.getName();
                    }
                } catch (ReflectiveOperationException | RuntimeException ex) {
                    // a field that can't be read can't hold the property
                }
            }
        }
        return "";
    }
}
