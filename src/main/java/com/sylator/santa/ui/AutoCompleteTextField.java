package com.sylator.santa.ui;

import com.sylator.santa.SearchClass;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TextField;

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;

/**
 * Search field whose suggestions come from the screen that holds it. The screen sets container
 * after loading, so the field asks container.searchData for the typed text and, on a choice, runs
 * container.populateSearch with the chosen unique string. Until container is set it suggests
 * nothing.
 */
public class AutoCompleteTextField extends TextField {

    public UIParent container;

    public AutoCompleteTextField() {
        // Same cap as the other search fields: more than 25 matches shows the first 25.
        AutoCompletionBinding<SearchClass> binding = TextFields.bindAutoCompletion(this, request -> {
            if (container == null) {
                return new ArrayList<SearchClass>();
            }
            List<SearchClass> result = container.searchData(request.getUserText());
            return result.size() > 25 ? result.subList(0, 25) : result;
        });
        binding.setOnAutoCompleted(event -> {
            if (container != null) {
                container.populateSearch(event.getCompletion().getUniqueString());
            }
        });
        binding.setPrefWidth(400);
    }
}
