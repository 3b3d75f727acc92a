/*
 * Gathers the distinct, non-null errors a validation found, in the order each was first added; the
 * result is valid while none are held.
 */
package nz.co.valdevan.mynib.validation.claim;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nz.co.valdevan.mynib.enums.ValidationError;

/**
 * The errors found by a validation; valid when there are none.
 */
public class ValidationResult implements Iterable<ValidationError> {

    private final List<ValidationError> errors = new ArrayList<ValidationError>();

    public void add(ValidationError error) {
        // Repeats are found with equals, so each error is iterated once.
        if (error != null && !errors.contains(error)) {
            errors.add(error);
        }
    }

    public boolean isValid() {
        return errors.isEmpty();
    }

    @Override
    public Iterator<ValidationError> iterator() {
        return errors.iterator();
    }
}
