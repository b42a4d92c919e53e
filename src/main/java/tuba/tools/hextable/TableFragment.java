/*
 * Drives the hex editor screen for one file: it loads a FileBuffer for the file name in the
 * arguments, hands it to a HexTable, and edits the bytes at a cursor through a slide-up panel. A
 * byte click sets cursorOffset and calls updateEditor, which reads byteSize bytes, turns them into
 * hex, decimal or UTF-8 text, and fills valueField. writeValue parses the text back, pads it or
 * rejects it, and writes it at the same offset. A long press starts an action mode for range
 * selection, copy, cut, paste and fill, with two range fields kept in step with the table's marked
 * section. Search and search-and-replace run on a copy of the buffer.
 */
package tuba.tools.hextable;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import tuba.tools.HexApp;
import tuba.tools.R;
import tuba.tools.filechooser.ByteUtils;
import tuba.tools.filechooser.FileChooserException;
import tuba.tools.diff.FileBuffer;
import tuba.tools.diff.PlainBlock;
import tuba.tools.diff.ProviderManager;
import tuba.tools.settings.AppPrefs;
import tuba.tools.ui.HexKeyListener;
import tuba.tools.ui.HexTable;
import tuba.tools.ui.HexView;

/**
 * Registered as the table's long-click listener in setupViews, so a long press opens the selection
 * action mode.
 */
public class TableFragment extends Fragment implements View.OnLongClickListener {

    AppPrefs settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // hex mode, single byte, big-endian
        editMode = 1;
        byteSize = 1;
        byteOrder = 0;
        // A retained fragment is not re-created on configuration changes, so the edit settings set
        // above survive rotation and setupViews re-applies them to the radio buttons.
        setRetainInstance(true);
    }

    View contentView;

    /**
     * Opened in setupViews from ARG_FILE_NAME. It stays null when no name is given or loading
     * fails, and search, replace and long press then return early.
     */
    private transient FileBuffer provider;

    /**
     * Used here only to report search timing.
     */
    HexApp app;

    HexTable hexTable;

    /**
     * Shows the position marker at its centre when paste or fill mode starts, and hides it when
     * fill is cancelled.
     */
    HexView hexView;

    /**
     * Mode of editing. Hex, Dec or ASCII;
     */
    private int editMode;

    /**
     * Number of bytes to edit at once;
     */
    private int byteSize;

    /**
     * Order of bytes, BigEnd or LittleEnd;
     */
    private int byteOrder;

    /**
     * Last clicked address in the table.
     */
    private long cursorOffset;

    /**
     * Pages come from TablePagerAdapter, which returns views already in the fragment's layout
     * instead of inflating new ones.
     */
    ViewPager pager;

    /**
     * Enabled or disabled by updateEditor from the cursor position, which is what keeps
     * onStepButtonClick inside the buffer.
     */
    ImageView backButton;
    ImageView forwardButton;

    /**
     * Shows the value at cursorOffset in the current mode; writeValue parses its text back into
     * bytes.
     */
    EditText valueField;
    EditText addressField;
    /**
     * Show the marked section's start and end as hex during the action mode; typing into them
     * moves the section through startWatcher and endWatcher.
     */
    EditText rangeStartField;
    EditText rangeEndField;
    RadioButton byteSizeButton;
    RadioButton shortSizeButton;
    RadioButton intSizeButton;
    RadioButton hexModeButton;
    RadioButton decModeButton;
    RadioButton asciiModeButton;
    RadioButton bigEndianButton;
    RadioButton littleEndianButton;
    RadioGroup sizeGroup;
    RadioGroup editModeGroup;
    RadioGroup byteOrderGroup;

    /**
     * Its visibility is the open/closed state that showPanel, hidePanel, closePanelIfOpen and
     * scrollToCursorIfVisible test, and its height sets how many rows scrollToOffset treats as
     * covered.
     */
    View editPanel;
    /**
     * Visible only while the selection action mode is active.
     */
    View selectionPanel;

    /**
     * Most characters the value field accepts in the current mode, set by updateEditor: 2 per byte
     * for hex and 3 per byte for decimal or text. A 2-byte hex edit therefore allows 4 characters.
     */
    int editLength;

    /**
     * Every view field must already be assigned before this runs. It restores the controls from
     * the retained settings and then loads the file.
     */
    public void setupViews(){
        //initial settings
        editPanel.setVisibility(View.GONE);

        pager.setAdapter(new TablePagerAdapter());

        valueField.setOnFocusChangeListener(this::onValueFocusChanged);

        // The buttons are checked before the group listeners are attached below, so restoring the
        // state does not call updateEditor before a provider exists.
        switch (byteOrder) {
            case 0: // big-endian
                bigEndianButton.setChecked(true);
                break;
            case 1: // little-endian
                littleEndianButton.setChecked(true);
                break;
        }
        switch (editMode) {
            case 1: // hex
                hexModeButton.setChecked(true);
                break;
            case 2: // dec
                decModeButton.setChecked(true);
                break;
            case 3: // ascii
                asciiModeButton.setChecked(true);
                break;
        }
        switch (byteSize) {
            case 1:
                byteSizeButton.setChecked(true);
                break;
            case 2:
                shortSizeButton.setChecked(true);
                break;
            case 4:
                intSizeButton.setChecked(true);
                break;
        }

        editModeGroup.setOnCheckedChangeListener(this::onEditModeChanged);
        sizeGroup.setOnCheckedChangeListener(this::onSizeChanged);
        byteOrderGroup.setOnCheckedChangeListener(this::onByteOrderChanged);

        // Without a file name the method stops here, so no byte-click, long-click or layout
        // listeners are installed on the table.
        if (getArguments() == null || TextUtils.isEmpty(
                getArguments().getString(ARG_FILE_NAME))) {
            return;
        }

        String fileName = getArguments().getString(ARG_FILE_NAME);

        // A failed load only shows a toast; provider stays null and the table keeps its previous
        // provider.
        try {
            provider = ProviderManager.getInstance().getProvider(fileName);
        } catch (IOException ioe) {
            Toast
                   .makeText(getActivity(), getString(R.string.io_error), Toast.LENGTH_LONG)
                   .show();
        } catch (FileChooserException exception) {
            Toast
                    .makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG)
                    .show();
        }
        if (provider != null) {
            hexTable.setProvider(provider);
        }
        // Byte clicks open the edit panel; long clicks start the selection action mode.
        hexTable.setOnByteClickListener(this::onByteClick);
        hexTable.setOnLongClickListener(this);
        // Fires on every layout pass, re-centring the cursor while the panel is open.
        hexTable.getViewTreeObserver()
                .addOnGlobalLayoutListener(this::scrollToCursorIfVisible);
        setupRangeFields();
    }

    /**
     * Runs on both gaining and losing focus. The keyboard request is posted to the field's queue
     * so it runs after the current focus change has been handled.
     */
    private void onValueFocusChanged(View view, boolean hasFocus) {
        if(valueField != null) {
            valueField.post(this::showKeyboard);
        }
    }
    private void showKeyboard() {
        if (getActivity() == null) {
            return;
        }
        InputMethodManager manager = ((InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE));
        if (manager != null) {
            manager.showSoftInput(valueField, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * An id outside these three leaves editMode unchanged, but the editor is still refreshed.
     */
    private void onEditModeChanged(RadioGroup radioGroup, int buttonId) {
        switch (buttonId) {
            case R.id.button_hex:
                editMode = 1;
                break;
            case R.id.button_dec:
                editMode = 2;
                break;
            case R.id.button_ascii:
                editMode = 3;
                break;
        }
        updateEditor();
    }

    private void onSizeChanged(RadioGroup radioGroup, int buttonId) {
        switch (buttonId) {
            case R.id.button_byte:
                byteSize = 1;
                break;
            case R.id.button_short:
                byteSize = 2;
                break;
            case R.id.button_int:
                byteSize = 4;
                break;
        }
        updateEditor();
    }

    private void onByteOrderChanged(RadioGroup radioGroup, int buttonId) {
        if (buttonId == R.id.button_be) {
            byteOrder = 0;
        } else if (buttonId == R.id.button_le) {
            byteOrder = 1;
        }
        updateEditor();
    }

    /**
     * Ignored while the action mode is active, so taps made while selecting do not move the cursor
     * or open the panel.
     */
    private void onByteClick(View clickedView, long address, int position) {
        if (actionMode == null) {
            if (hexTable.getProvider() == null) {
                return;
            }
            cursorOffset = address;
            showPanel();
            updateEditor();
        }
    }

    /**
     * Called after each layout pass; it scrolls only while the panel is visible.
     */
    private void scrollToCursorIfVisible() {
        if (editPanel != null) {
            if (editPanel.getVisibility() == View.VISIBLE) {
                scrollToOffset(cursorOffset);
            }
        }
    }

    /**
     * Returns at once if the panel is already open, so repeated clicks don't restart the slide.
     */
    void showPanel() {
        if (editPanel.getVisibility() == View.VISIBLE) {
            return;
        }
        Animation slide = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_up);
        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            // The scroll waits for the end of the slide, by which point editPanel has been laid
            // out and scrollToOffset can use its real height.
            @Override
            public void onAnimationEnd(Animation animation) {
                scrollToOffset(cursorOffset);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The view is made visible right after the animation starts; the slide plays over the
        // visible panel.
        editPanel.startAnimation(slide);
        editPanel.setVisibility(View.VISIBLE);
    }

    public void hidePanel() {
        if (editPanel.getVisibility() == View.GONE) {
            return;
        }
        // Commits whatever is in the value field before the panel closes, passing false as useUndo
        // to replaceBytes.
        writeValue(false);
        Animation slide = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_down);
        editPanel.startAnimation(slide);
        editPanel.setVisibility(View.GONE);
        ((InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(editPanel.getWindowToken(), 0);
        // Removes the cursor highlight set by updateEditor; the redraw below shows the change.
        hexTable.clearEditSelection();
        hexTable.invalidate();
    }

    /**
     * Steps the cursor by one unit of byteSize. There is no bounds check here; staying inside the
     * buffer depends on updateEditor disabling the step buttons at either end.
     */
    void onStepButtonClick(View clickedView) {
        int id = clickedView.getId();
        if (id == R.id.backByteButton) {
            cursorOffset -= byteSize;
        } else if (id == R.id.forwardByteButton) {
            cursorOffset += byteSize;
        }
        updateEditor();
        scrollToOffset(cursorOffset);
    }

    /**
     * Updates controls and let user to edit {@link #cursorOffset} by his editing
     * settings.
     */
    private void updateEditor() {
        // Returns without touching the controls when no file is loaded.
        FileBuffer provider = (FileBuffer) getHexTable().getProvider();
        if (provider == null) {
            return;
        }
        valueField.setError(null);
        addressField.setText(ByteUtils.toPaddedHex(cursorOffset, 4));

        // When readBytes returns null for the cursor, byteSize zero bytes are written there and
        // read back, so the editor always has a value to show.
        byte[] nextCellValue = provider.readBytes(cursorOffset, byteSize);
        if (nextCellValue == null) {
            provider.writeBytes(cursorOffset, new byte[byteSize]);
            nextCellValue = provider.readBytes(cursorOffset, byteSize);
        }
        // Bytes are kept in file order and reversed only for display in little-endian mode;
        // writeValue reverses them back before writing.
        if (byteOrder == 1) {
            ByteUtils.reverse(nextCellValue);
        }

        // The highlight is inclusive at both ends: offset 10 with byteSize 4 marks bytes 10 to 13.
        getHexTable().setEditSelection(new PlainBlock(cursorOffset,
                cursorOffset + byteSize - 1));
        String valueText = "";
        // Each mode sets editLength, the length filter, the input type and the text. setInputType
        // replaces the key listener, so any custom listener is installed after it.
        switch (editMode) {
            case 3: // ascii
                editLength = byteSize * 3;
                valueField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(editLength)});
                valueField.setInputType(
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                valueField.setKeyListener(
                        new TextKeyListener(TextKeyListener.Capitalize.NONE, false));
                try {
                    // The raw bytes are decoded as UTF-8, so bytes that are not valid UTF-8 show
                    // as replacement characters.
                    valueText = new String(nextCellValue, "UTF8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    valueText = "";
                }
                break;
            case 2: // dec
                // Decimal mode sets no key listener of its own and relies on the number input
                // type.
                editLength = byteSize * 3;
                valueField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(editLength)});
                valueField.setInputType(InputType.TYPE_CLASS_NUMBER);
                // The display bytes, already reversed for little-endian, are turned into a single
                // number.
                valueText = String.valueOf(ByteUtils.bytesToLong(nextCellValue));
                break;
            case 1: // hex
                editLength = byteSize * 2;
                // Text input with the visible-password variation keeps the keyboard from
                // suggesting or auto-correcting, while HexKeyListener decides which characters are
                // accepted.
                valueField.setInputType(
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                valueField.setKeyListener(new HexKeyListener());
                valueField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(editLength)});
                valueText = ByteUtils.toHexString(nextCellValue);
                break;
            default:
                throw new IllegalStateException("Unknown edit mode : " + editMode);
        }
        valueField.setText(valueText);
        // Selecting the whole value lets the user's first keystroke replace it.
        valueField.setSelection(0, valueText.length());
        // With byteSize 4 at offset 3, 3 minus 4 is negative and back is disabled; at offset 0 it
        // is always disabled.
        if (cursorOffset - byteSize < 0 || cursorOffset == 0) {
            backButton.setEnabled(false);
        } else {
            backButton.setEnabled(true);
        }
        // With a 100-byte file and byteSize 4, offset 96 gives 100, which is not below the size,
        // so forward is disabled.
        if (cursorOffset + byteSize >= provider.size()) {
            forwardButton.setEnabled(false);
        } else {
            forwardButton.setEnabled(true);
        }
        getHexTable().invalidate();
    }

    /**
     * Each accepted change is written with undo enabled. If the text ends up longer than
     * editLength, the cursor advances one unit and the editor reloads for the next cell.
     */
    void onValueTextChanged(TextView view, CharSequence s) {
        if (writeValue(true)) {
            getHexTable().invalidate();
            if (s.length() > editLength) {
                cursorOffset += byteSize;
                updateEditor();
                getHexTable().invalidate();
            }
        }
    }

    /**
     * Writes a string of value into the table's provider.
     *
     * @return {@code true} if value was valid and was successfully written,
     * {@code false} otherwise.
     */
    private boolean writeValue(boolean useUndo) {
        FileBuffer provider = (FileBuffer) getHexTable().getProvider();
        if (provider == null) {
            return false;
        }
        // Reads the text as it is in the field, so a partial entry is written as soon as it
        // parses.
        String strRepresentation = valueField.getText()
                                             .toString();
        // Text mode writes the field as it stands, NULs and spaces included.
        if (editMode != 3) {
            strRepresentation = strRepresentation.trim();
        }
        try {
            // Empty input, or blank input outside text mode, writes nothing and reports false.
            if (TextUtils.isEmpty(strRepresentation)) {
                return false;
            }
            byte[] byteRepresentation;
            switch (editMode) {
                case 3: // ascii
                    try {
                        // Each character may take more than one UTF-8 byte. With byteSize 1, the
                        // text "ab" gives 2 bytes and fails the length check below.
                        byteRepresentation = strRepresentation.getBytes("UTF8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return false;
                    }
                    break;
                case 2: // dec
                    // A lone sign would make parseInt throw; it is rejected here first, and any
                    // other parse failure returns false from the catch below.
                    if ("-".equals(strRepresentation) || "+".equals(strRepresentation)) {
                        return false;
                    }
                    try {
                        // Leading zero bytes are removed so only the significant bytes count
                        // against byteSize. For the array {0,0,1,44} the loop stops at index 2 and
                        // keeps {1,44}. When all bytes are zero, offCount reaches the array
                        // length, the result is empty, and padding below fills it to byteSize.
                        byte[] beforeCut = ByteUtils.intToBytes(Integer.parseInt(strRepresentation));
                        int offCount = 0;
                        for (offCount = 0; offCount < beforeCut.length; offCount++) {
                            if (beforeCut[offCount] != 0) {
                                break;
                            }
                        }
                        byteRepresentation = new byte[beforeCut.length - offCount];
                        System.arraycopy(beforeCut,
                                offCount,
                                byteRepresentation,
                                0,
                                beforeCut.length - offCount);
                        break;
                    } catch (Exception e) {
                        return false;
                    }
                case 1: // hex
                    byteRepresentation = ByteUtils.hexStringToBytes(strRepresentation);
                    break;
                default:
                    throw new IllegalStateException("Unknown edit mode : " + editMode);
            }
            // Shorter values are padded up to byteSize. Longer ones set an error on the field and
            // write nothing; for example 3 bytes against a byteSize of 2 gives "Wrong byte length
            // : 3, need : 2".
            if (byteRepresentation.length < byteSize) {
                byteRepresentation = ByteUtils.padBytes(byteRepresentation, byteSize, false);
            } else if (byteRepresentation.length > byteSize) {
                valueField.setError("Wrong byte length : " + byteRepresentation.length +
                                            ", need : " + byteSize);
                return false;
            }
            // The text is read in display order, so little-endian mode reverses it back into file
            // order.
            if (byteOrder == 1) {
                ByteUtils.reverse(byteRepresentation);
            }

            // Only byteSize bytes at cursorOffset are replaced; useUndo is passed through
            // unchanged.
            provider.replaceBytes(useUndo, cursorOffset, byteRepresentation);
            return true;
        } catch (Throwable t) {
            com.crashlytics.android.Crashlytics.logException(t);
        }
        return false;
    }

    /**
     * Scrolls the table so that the passed {@code offset} is visible.
     *
     * @param offset to scroll.
     */
    private void scrollToOffset(long offset) {
        // realHeight is the number of rows hidden behind the edit panel. The offset is moved back
        // by half of the rows that stay visible. With 16 columns, 20 rows and a panel 6 rows high,
        // 16 times 14 divided by 2 is 112, so offset 500 seeks to 388. A result of zero or less
        // leaves the table where it is.
        int realHeight = editPanel.getHeight() / hexTable.getRowHeight();
        long newOffset = offset - hexTable.getColumns() * (hexTable.getRows() - realHeight) / 2;
        if (newOffset > 0) {
            hexTable.seek(newOffset);
        }
    }

    @Override
    public void onPause() {
        // Ends any selection action mode so it does not outlast the pause; clearing the field also
        // lets onLongClick start a new one later.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
        super.onPause();
    }

    /**
     * Key of the argument holding the name passed to ProviderManager.getProvider in setupViews.
     */
    static final String ARG_FILE_NAME = "TableFragment.file_name";

    public String getFileName() {
        return getArguments().getString(ARG_FILE_NAME);
    }

    private transient ActionMode actionMode;

    /**
     * Returns the matched range and marks it in the table. It returns null when no file is loaded,
     * nothing is found, the view is gone, or an error occurs; in the error cases a toast is shown.
     */
    public PlainBlock searchBytes(long initialOffset, byte[] searchBytes, boolean backward) {
        if (provider == null) {
            return null;
        }
        long offset = initialOffset;
        PlainBlock currentBlock = hexTable.getMarkedSection();
        // A marked section overrides initialOffset: a backward search starts one byte before the
        // section and a forward one a byte after its start, past the current match.
        if (currentBlock.getLength() != 0) {
            offset = backward ? currentBlock.getStart() - 1 : currentBlock.getStart() + 1;
        }
        FileBuffer sourceFile = null;
        try {
            // The search runs on a new FileBuffer built from the provider, which the finally block
            // closes on every path.
            sourceFile = new FileBuffer(provider);
            long start = System.currentTimeMillis();
            long searchResult = sourceFile.search(offset, searchBytes, backward);
            long time = System.currentTimeMillis() - start;
            // The timing label combines the pattern length and the buffer size.
            app.sendTiming("speed","search",searchBytes.length + " in " + sourceFile.size(), time);
            Log.d("!!!!!", "Search time : " + (time / 1000.0f) + " sec.");
            // A result found after the view was destroyed is dropped, so the table is not updated.
            if (searchResult < 0 || getView() == null) {
                return null;
            } else {
                // The marked range is inclusive: a 3-byte match at 0x40 marks 0x40 to 0x42.
                PlainBlock markedSection = new PlainBlock(searchResult,
                        searchResult + searchBytes.length - 1);
                hexTable.setMarkedSection(markedSection);
                return markedSection;
            }
        } catch (IOException ioe) {
            showMessage(getString(R.string.io_error));
            return null;
        } catch (FileChooserException e) {
            showMessage(e.getMessage());
            return null;
        } finally {
            if (sourceFile != null) {
                sourceFile.close();
            }
        }
    }

    void showMessage(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Uses the same starting-offset rule as searchBytes. It replaces the first match on a copy of
     * the buffer and then copies that into the provider. It returns the replaced range but does
     * not mark it.
     */
    public PlainBlock searchAndReplace(long initialOffset,
                                       byte[] searchBytes,
                                       byte[] replaceBytes,
                                       boolean backward) {
        if (provider == null) {
            return null;
        }
        long offset = initialOffset;
        PlainBlock currentBlock = hexTable.getMarkedSection();
        if (currentBlock.getLength() != 0) {
            offset = backward ? currentBlock.getStart() - 1 : currentBlock.getStart() + 1;
        }
        FileBuffer sourceFile = null;
        try {
            sourceFile = new FileBuffer(provider);
            long searchResult = sourceFile.search(offset, searchBytes, backward);
            if (searchResult < 0 || getView() == null) {
                return null;
            } else {
                // The replacement length may differ from the search length; the returned block
                // spans replaceBytes.
                sourceFile.replaceBytes(true, searchResult, replaceBytes);
                provider.copyFrom(sourceFile);
                return new PlainBlock(searchResult, searchResult + replaceBytes.length - 1);
            }
        } catch (IOException ioe) {
            showMessage(getString(R.string.io_error));
            return null;
        } catch (FileChooserException e) {
            showMessage(e.getMessage());
            return null;
        } finally {
            if (sourceFile != null) {
                sourceFile.close();
            }
        }
    }

    /**
     * These flags record whether each watcher is on its field, so the attach and detach methods
     * never add or remove a watcher twice.
     */
    boolean endWatcherAttached = false;
    TextWatcher endWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Parses the end field as hex and clamps it so it is never before the start.
            // Unparsable input such as an empty field keeps the current end, but the section is
            // still reapplied and the view still scrolls.
            PlainBlock newBlock = hexTable.getMarkedSection();
            try {
                long newEnd = Long.parseLong(s.toString(), 16);
                newBlock.setEnd(newEnd < newBlock.getStart() ? newBlock.getStart() : newEnd);
            } catch (NumberFormatException nfe) {
                // invalid hex input: the current end is kept
            }
            hexTable.setMarkedSection(newBlock);
            // Places the end about half a page from the top. rows/2 is taken in integers first, so
            // with 20 rows of 16 columns an end of 512 seeks to 352, and any negative value seeks
            // to 0.
            long seekPos = newBlock.getEnd() - hexTable.getRows() / 2 * hexTable.getColumns();
            hexTable.seek(seekPos < 0 ? 0 : seekPos);
        }
    };

    /**
     * Returns true only when it actually attached the watcher; the selection listener uses this to
     * restore only watchers it removed.
     */
    private boolean attachEndWatcher(EditText textField) {
        if (!endWatcherAttached) {
            textField.addTextChangedListener(endWatcher);
            endWatcherAttached = true;
            return true;
        }
        return false;
    }

    private boolean detachEndWatcher(EditText textField) {
        if (endWatcherAttached) {
            textField.removeTextChangedListener(endWatcher);
            endWatcherAttached = false;
            return true;
        }
        return false;
    }

    boolean startWatcherAttached = false;
    /**
     * Mirror of endWatcher for the start field: the start is clamped to be no later than the end,
     * and the view scrolls to the start.
     */
    TextWatcher startWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            PlainBlock newBlock = hexTable.getMarkedSection();
            try {
                long newStart = Long.parseLong(s.toString(), 16);
                newBlock.setStart(newStart > newBlock.getEnd() ? newBlock.getEnd() : newStart);
            } catch (NumberFormatException nfe) {
                // invalid hex input: the current start is kept
            }
            hexTable.setMarkedSection(newBlock);
            long seekPos = newBlock.getStart() - hexTable.getRows() / 2 * hexTable.getColumns();
            hexTable.seek(seekPos < 0 ? 0 : seekPos);
        }
    };

    private boolean attachStartWatcher(EditText textField) {
        if (!startWatcherAttached) {
            textField.addTextChangedListener(startWatcher);
            startWatcherAttached = true;
            return true;
        }
        return false;
    }

    private boolean detachStartWatcher(EditText textField) {
        if (startWatcherAttached) {
            textField.removeTextChangedListener(startWatcher);
            startWatcherAttached = false;
            return true;
        }
        return false;
    }

    /**
     * Both fields accept at most 8 hex characters and are reconciled with the marked section when
     * their focus changes.
     */
    private void setupRangeFields() {
        configureHexField(rangeStartField);
        configureHexField(rangeEndField);
        rangeStartField.setOnFocusChangeListener(this::onRangeStartFocusChanged);
        rangeEndField.setOnFocusChangeListener(this::onRangeEndFocusChanged);
    }

    /**
     * While the field has focus its typing moves the section. When focus leaves, the watcher is
     * removed first so rewriting the field with the section's actual start, which may have been
     * clamped, does not fire it again.
     */
    private void onRangeStartFocusChanged(View field, boolean hasFocus) {
        if (!hasFocus) {
            detachStartWatcher(rangeStartField);
            PlainBlock currentBlock = hexTable.getMarkedSection();
            rangeStartField.setText(ByteUtils.toPaddedHex(currentBlock.getStart(), 4));
        } else {
            attachStartWatcher(rangeStartField);
        }
    }

    private void onRangeEndFocusChanged(View field, boolean hasFocus) {
        if (!hasFocus) {
            detachEndWatcher(rangeEndField);
            PlainBlock currentBlock = hexTable.getMarkedSection();
            rangeEndField.setText(ByteUtils.toPaddedHex(currentBlock.getEnd(), 4));
        } else {
            attachEndWatcher(rangeEndField);
        }
    }

    private void configureHexField(EditText field) {
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setKeyListener(new HexKeyListener());
        field.setLongClickable(false);
        // Long click is turned off on these fields, and the length filter caps them at 8
        // characters.
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
    }

    /**
     * Always consumes the long press. A new action mode starts only when none is active and a file
     * is loaded.
     */
    @Override
    public boolean onLongClick(View v) {
        if (actionMode == null) {
            if (provider == null) {
                return true;
            }
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(
                    new ActionModeCallback());
            // Closing the panel also commits any pending value through hidePanel.
            hidePanel();
        }
        return true;
    }

    /**
     * Manages the selection action mode: its menu, range-field syncing, and the copy, cut, paste,
     * fill and select-all actions.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getActivity().getMenuInflater()
                         .inflate(R.menu.copypast_menu, menu);
            if (hexTable.getProvider() != null) {
                // multi-selection mode
                hexTable.setMode(2);
                selectionPanel.setVisibility(View.VISIBLE);
                // Keeps the range fields in step with selection drags. Both watchers are detached
                // while the text is set, so the update does not feed back into the marked section.
                // Each caret position is restored afterwards.
                hexTable.setOnSelectionChangeListener((hexTable, start, end) -> {
                    if (actionMode == null) {
                        return;
                    }

                    rangeEndField.setSelected(false);
                    boolean detachedStart = detachStartWatcher(rangeStartField);
                    boolean detachedEnd = detachEndWatcher(rangeEndField);
                    int startPos = rangeStartField.getSelectionStart();
                    rangeStartField.setText(ByteUtils.toPaddedHex(start, 4));
                    rangeStartField.setSelection(startPos);

                    int endPos = rangeEndField.getSelectionStart();
                    rangeEndField.setText(ByteUtils.toPaddedHex(end, 4));
                    rangeEndField.setSelection(endPos);

                    // Only the watchers detached above are reattached, so a field that had no
                    // watcher stays without one.
                    if (detachedStart) {
                        attachStartWatcher(rangeStartField);
                    }
                    if (detachedEnd) {
                        attachEndWatcher(rangeEndField);
                    }
                });
            }
            return true;
        }

        /**
         * Returning false tells the framework the menu was not changed.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.copy_item:
                    if (hexTable.getProvider() != null) {
                        try {
                            Toast
                                    .makeText(getActivity(),
                                            hexTable.copySelectionToClipboard()
                                                    ? R.string.block_copied
                                                    : R.string.no_selected_block,
                                            Toast.LENGTH_SHORT)
                                    .show();
                        } catch (OutOfMemoryError err) {
                            // A selection too large for the clipboard ends up here. It returns
                            // false without finishing the action mode, so the user can shrink the
                            // selection.
                            Toast.makeText(getActivity(),
                                    getString(R.string.block_is_too_big),
                                    Toast.LENGTH_LONG)
                                    .show();
                            return false;
                        }
                    }
                    // Finishing calls onDestroyActionMode, which clears actionMode, so this branch
                    // does not set it to null itself.
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                    break;
                case R.id.cut_item:
                    if (hexTable.getProvider() != null) {
                        if (hexTable.hasMarkedSection()) {
                            hexTable.deleteSelection();
                            Toast.makeText(getActivity(),
                                    R.string.block_removed,
                                    Toast.LENGTH_SHORT)
                                 .show();
                        } else {
                            Toast.makeText(getActivity(),
                                    R.string.no_selected_block,
                                    Toast.LENGTH_SHORT)
                                 .show();
                        }
                    }
                    if (actionMode != null) {
                        actionMode.finish();
                        actionMode = null;
                    }
                    break;
                case R.id.paste_item:
                    if (hexTable.getProvider() != null) {
                        if (hexTable.hasClipboard()) {
                            // Paste does not write yet; it switches the table to paste mode with
                            // the marker at the view's centre and waits for the user to place it.
                            hexView.showPosMarker(new Point(hexView.getWidth() / 2,
                                    hexView.getHeight() / 2));
                            hexTable.clearMarkedSection();
                            // paste mode
                            hexTable.setMode(4);
                            // The default paste point is half a page past the first visible byte:
                            // with a data pointer of 0x100, 16 columns and 20 rows it is 0x100
                            // plus 160, which is 0x1A0.
                            hexTable.setPastAfter(hexTable.getDataPointer() + hexTable.getColumns() *
                                    hexTable.getRows() / 2);
                            hexTable.invalidate();
                            Toast.makeText(getActivity(),
                                    R.string.put_marker,
                                    Toast.LENGTH_SHORT)
                                 .show();
                        } else {
                            Toast.makeText(getActivity(),
                                    R.string.no_copied_block,
                                    Toast.LENGTH_SHORT)
                                 .show();
                        }
                    }
                    if (actionMode != null) {
                        actionMode.finish();
                        actionMode = null;
                    }
                    break;
                case R.id.paste_empty_item:
                    View layout = LayoutInflater.from(getActivity())
                                                .inflate(R.layout.paste_empty_block_dialog, null);
                    // This local valueField is the dialog's fill-value field, not the fragment's
                    // editor field.
                    EditText valueField = layout.findViewById(R.id.fill_by_value);
                    valueField.setKeyListener(new HexKeyListener());
                    EditText sizeText = layout.findViewById(R.id.block_size);
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.fill_by_value)
                            .setView(layout)
                            .setPositiveButton(android.R.string.ok, this::onFillPositive)
                            .setNegativeButton(android.R.string.cancel, this::onFillCancelled)
                            .create();
                    // An AlertDialog's buttons exist only after the dialog is shown, so getButton
                    // is called after show and would return null before it.
                    dialog.show();
                    Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (buttonPositive != null) {
                        buttonPositive.setOnClickListener(
                                (v) -> onFillConfirmed(valueField, sizeText, dialog, v));
                    }
                    dialog.show();
                    if (actionMode != null) {
                        actionMode.finish();
                        actionMode = null;
                    }
                    break;
                case R.id.select_all:
                    // Selects the whole file, from 0 to size minus 1, and leaves the action mode
                    // open.
                    hexTable.setSelection(0, provider.size() - 1);
                    hexTable.invalidate();
                    break;
                // Unknown items are still reported as handled.
                default:
                    return true;
            }
            return true;
        }

        // The positive button's click handling is replaced after the dialog is shown,
        // so the dialog stays open on invalid input.
        private void onFillPositive(DialogInterface dialog, int which) {
        }

        /**
         * Cancelling puts the table back in mode 0 and removes the marker the fill flow shows.
         */
        private void onFillCancelled(DialogInterface dialog, int which) {
            hexTable.clearMarkedSection();
            hexTable.setMode(0);
            hexView.hidePosMarker();
            hexTable.invalidate();
        }

        private void onFillConfirmed(EditText valueField, EditText sizeText, AlertDialog dialog,
                                     View view) {
            // On invalid input the marker is shown and the marked section cleared before the
            // checks, and the dialog stays open.
            hexView.showPosMarker(new Point(hexView.getWidth() / 2, hexView.getHeight() / 2));
            hexTable.clearMarkedSection();
            Editable inputByte = valueField.getText();
            // Each empty field gets its own error and the dialog stays open.
            if (TextUtils.isEmpty(inputByte)) {
                valueField.setError(getString(R.string.cant_be_empty));
                return;
            }
            Editable size = sizeText.getText();
            if (TextUtils.isEmpty(size)) {
                sizeText.setError(getString(R.string.cant_be_empty));
                return;
            }
            byte[] arr = ByteUtils.hexStringToBytes(valueField.getText()
                                                              .toString());
            // fill mode
            hexTable.setMode(8);
            // The fill size is parsed as a decimal count, while the fill value is hex.
            hexTable.setFillDataSize(Integer.parseInt(sizeText.getText()
                                                              .toString()));
            // Only the first parsed byte is used as the fill value; empty parse output falls back
            // to 0.
            hexTable.setFillValue(arr.length > 0 ? arr[0] : (byte) 0);
            hexTable.invalidate();
            Toast.makeText(getActivity(), R.string.put_marker, Toast.LENGTH_SHORT)
                 .show();
            dialog.dismiss();
        }

        /**
         * The marked section is cleared only in modes 1 and 2. Paste (4) and fill (8) finish the
         * action mode right after being set, so their state survives for the marker step.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (hexTable.getMode() == 2 ||
                    hexTable.getMode() == 1) {
                hexTable.clearMarkedSection();
            }
            selectionPanel.setVisibility(View.GONE);
            hexTable.setOnSelectionChangeListener(null);
            hexTable.invalidate();
            actionMode = null;
        }
    }

    /**
     * Returns whether it closed the panel, so a caller can tell whether anything was handled.
     */
    public boolean closePanelIfOpen() {
        if (editPanel.getVisibility() == View.VISIBLE) {
            hidePanel();
            return true;
        }
        return false;
    }

    /**
     * Serves the edit and settings pages. Both already exist in the fragment's layout, so
     * instantiateItem looks them up by id instead of inflating them.
     */
    class TablePagerAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public int getCount() {
            // Fixed at two pages, matching the two ids in instantiateItem and the two titles in
            // getPageTitle.
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int viewId;

            switch (position) {
                case 0:
                    viewId = R.id.edit_page;
                    break;
                case 1:
                    viewId = R.id.settings_page;
                    break;
                default:
                    viewId = 0;
            }
            // Returns null once the fragment's view is gone, since the pages can only be found
            // inside it.
            if (getView() == null) {
                return null;
            }
            return getView().findViewById(viewId);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.edit);
                case 1:
                    return getString(R.string.options);
                default:
                    return "";
            }
        }
    }

    /**
     * Also used by updateEditor, writeValue and onValueTextChanged to reach the current provider
     * instead of the provider field.
     */
    public HexTable getHexTable() {
        return hexTable;
    }
}
