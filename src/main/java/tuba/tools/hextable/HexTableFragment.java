/*
 * Subclass of TableFragment that plugs into the AndroidAnnotations view API. onCreate registers
 * this fragment on bindingHelper, onCreateView keeps or inflates the layout in contentView, and
 * onViewCreated fires bindingHelper so that onViewChanged binds the views. Lookups go through
 * contentView, which is null before onCreateView and after onDestroyView, so binding works only
 * between those two points.
 */
package tuba.tools.hextable;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import tuba.tools.HexApp_;
import tuba.tools.R;
import tuba.tools.settings.AppPrefs;

/**
 * Wires the table fragment: it creates settings, inflates the layout, binds the views, routes the
 * step buttons and the value field's typing, then runs setupViews.
 */
public final class HexTableFragment extends TableFragment implements HasViews, OnViewChangedListener {

    /**
     * Notifier holding only this fragment's listener, so notifyViewChanged in onViewCreated binds
     * this fragment and nothing else.
     */
    private final OnViewChangedNotifier bindingHelper = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // bindingHelper is current while initialize registers the listener. The previous notifier
        // is put back after super.onCreate, so other components keep their own scope.
        OnViewChangedNotifier previousInstance = OnViewChangedNotifier.replaceNotifier(bindingHelper);
        initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousInstance);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Gives null while no view hierarchy exists, such as before onCreateView or after
        // onDestroyView.
        return (contentView == null ? null : ((T) (contentView.findViewById(id))));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the parent's view if it builds one. Otherwise it inflates fragment_hex_table
        // without attaching it, because the fragment manager adds the returned view to the
        // container.
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_hex_table, container, false);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The retained instance outlives its views, so the hierarchy is dropped here.
        contentView = null;
    }

    private void initialize(Bundle savedInstanceState) {
        // getActivity is read during onCreate, when the fragment is attached. app is the static
        // instance that HexApp_ stores in its own onCreate.
        settings = new AppPrefs(getActivity());
        app = HexApp_.getInstance();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding fires after the parent's onViewCreated, by which point onCreateView has set
        // contentView.
        bindingHelper.notifyViewChanged(this);
    }

    public static HexTableFragmentBuilder builder() {
        return new HexTableFragmentBuilder();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        hexView = hasViews.internalFindViewById(R.id.hex_view);
        hexTable = hasViews.internalFindViewById(R.id.hex_table);
        pager = hasViews.internalFindViewById(R.id.pager);
        backButton = hasViews.internalFindViewById(R.id.backByteButton);
        forwardButton = hasViews.internalFindViewById(R.id.forwardByteButton);
        valueField = hasViews.internalFindViewById(R.id.value_field);
        addressField = hasViews.internalFindViewById(R.id.address_field);
        rangeStartField = hasViews.internalFindViewById(R.id.range_start_field);
        rangeEndField = hasViews.internalFindViewById(R.id.range_end_field);
        byteSizeButton = hasViews.internalFindViewById(R.id.button_byte);
        shortSizeButton = hasViews.internalFindViewById(R.id.button_short);
        intSizeButton = hasViews.internalFindViewById(R.id.button_int);
        hexModeButton = hasViews.internalFindViewById(R.id.button_hex);
        decModeButton = hasViews.internalFindViewById(R.id.button_dec);
        asciiModeButton = hasViews.internalFindViewById(R.id.button_ascii);
        bigEndianButton = hasViews.internalFindViewById(R.id.button_be);
        littleEndianButton = hasViews.internalFindViewById(R.id.button_le);
        sizeGroup = hasViews.internalFindViewById(R.id.size_group);
        editModeGroup = hasViews.internalFindViewById(R.id.edit_mode_group);
        byteOrderGroup = hasViews.internalFindViewById(R.id.byte_order_group);
        editPanel = hasViews.internalFindViewById(R.id.edit_panel);
        selectionPanel = hasViews.internalFindViewById(R.id.selection_panel);
        // Both step buttons go to the same onStepButtonClick handler, which receives the clicked
        // view.
        backButton.setOnClickListener(this::onStepButtonClick);
        forwardButton.setOnClickListener(this::onStepButtonClick);
        valueField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only onTextChanged forwards anything. It passes the field and its new text on
                // every change, including text set from code, because setText also notifies text
                // watchers.
                HexTableFragment.this.onValueTextChanged(valueField, s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Runs last, after every field above is bound and both listeners are attached.
        setupViews();
    }

    public static class HexTableFragmentBuilder extends FragmentBuilder<HexTableFragmentBuilder, TableFragment> {

        @Override
        public TableFragment build() {
            // The builder is typed to TableFragment but returns this subclass, so the binding
            // above runs. args holds whatever the FragmentBuilder collected.
            HexTableFragment fragment_ = new HexTableFragment();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
