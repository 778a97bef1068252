package com.orion.mapper.rimu.s3;

import com.orion.mapper.rimu.Collection;
import com.orion.mapper.rimu.Context;
import com.orion.mapper.rimu.MonikerImpl;
import com.orion.mapper.rimu.Ref;
import com.orion.mapper.rimu.Referent;
import com.orion.mapper.rimu.RimuError;
import com.orion.mapper.rimu.ValueObject;
import com.orion.welsavel3.MessageElement;

/**
 * Stand-in for the mapping library's SympOffsetContext (an outside library of the
 * program's maker that no registry serves). Called members only.
 *
 * The mapper's view of a parsed message ({@link MessageElement}) as a source:
 * values are {@link Ref}s, repeats and repeating segments {@link Collection}s
 * addressed by index, segments and the message {@link Context}s whose children
 * are found by name.
 */
public class SympOffsetContext extends Context {

    final MessageElement element;
    /** A target grows a collection when the index one past its end is asked for. */
    private final boolean target;

    public SympOffsetContext(MessageElement element) {
        this(element, false);
    }

    SympOffsetContext(MessageElement element, boolean target) {
        this.element = element;
        this.target = target;
    }

    public String getName() {
        return element.getName();
    }

    public String getEncodedValue() {
        return element.getEncodedValue();
    }

    public Referent getReferent(MonikerImpl moniker) throws RimuError {
        if (moniker.getType() == MonikerImpl.SELF) {
            return this;
        }
        for (int i = 0; i < element.getElementCount(); i++) {
            if (element.getElementAt(i).getName().equals(moniker.getName())) {
                return wrap(element.getElementAt(i), target);
            }
        }
        throw new RimuError(RimuError.NOT_FOUND, moniker.getName() + " not found in " + element.getName());
    }

    static Referent wrap(MessageElement element, boolean target) {
        switch (element.getNodeType()) {
            case 0:
                return new ValueRef(element);
            case 2:
            case 3:
                return new Repeats(element, target);
            default:
                return new SympOffsetContext(element, target);
        }
    }

    /** A value of a message. */
    private static class ValueRef extends Ref {
        private final MessageElement element;

        ValueRef(MessageElement element) {
            this.element = element;
        }

        public String getName() {
            return element.getName();
        }

        public String getEncodedValue() {
            return element.getEncodedValue();
        }

        public ValueObject getReferentValue() {
            return new ValueObject(element.isNull() || !element.isPresent() ? null : element.getValue());
        }

        public void setReferentValue(String value) {
            if (value == null) {
                element.setNull();
            } else {
                element.setValue(value);
            }
        }
    }

    /** The repeats of a field or of a segment. */
    private static class Repeats extends Collection {
        private final MessageElement element;
        private final boolean target;

        Repeats(MessageElement element, boolean target) {
            this.element = element;
            this.target = target;
        }

        public String getName() {
            return element.getName();
        }

        public String getEncodedValue() {
            return element.getEncodedValue();
        }

        public int getSize() {
            return element.getElementCount();
        }

        public Referent getReferent(int index) throws RimuError {
            if (index >= 0 && index < element.getElementCount()) {
                return wrap(element.getElementAt(index), target);
            }
            if (target && index == element.getElementCount()) {
                return wrap(element.appendElement(), target);
            }
            throw new RimuError(RimuError.NOT_FOUND, element.getName() + " has no repeat " + index);
        }
    }
}
