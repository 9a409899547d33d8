/*
 * A survey choice cell that shows one option as a checkbox, radio button or rank box, or as a
 * free-text "other" entry. Callers configure it through setMultipleChoiceBox(choice, …),
 * setRankBox or setAsLastTextEntry. Each stores userSelected and boxType, then redraws the
 * indicator and border. Clicks on the root or on the indicator's checked-change listener flip
 * userSelected, redraw and report the new state through onClicked. In text mode the view is its
 * own TextWatcher, so typing drives selection (non-blank text means selected) and forwards the
 * text to lastTextCallback.
 */
package io.lorralor.sdk.sectionsurvey.widget

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import io.lorralor.sdk.common.util.ImageLoader
import io.lorralor.sdk.common.util.Util
import io.lorralor.sdk.sectionsurvey.custom.MTKKeyboardAppearance
import io.lorralor.sharedmodule.R
import io.lorralor.sharedmodule.databinding.ItemMultipleChoiceCellBinding
import io.lorralor.sharedmodule.model.KmmChoice
import io.lorralor.sharedmodule.utils.KmmCommonUtil

class MTKMultipleChoiceBox(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs), TextWatcher {

    companion object {
        enum class BoxType {
            radioButton,
            checkBox,
            rank
        }
    }

    val binding: ItemMultipleChoiceCellBinding
    private val imageLoader: ImageLoader
    /**
     * The one selection flag read by isSelected and every redraw method; each click path flips it
     * before redrawing.
     */
    private var userSelected = false
    private var boxType: BoxType? = null
    /**
     * Set from the choice text in setUI and from every edit in afterTextChanged; stays null if
     * neither has run.
     */
    var textString: String? = null
    /**
     * Only assigned by setAsLastTextEntry, defaulting to 1; setRankChoiceBox shows its own
     * parameter, not this field.
     */
    var rankNum: Int = 1

    fun getBoxType(): BoxType? {
        return boxType
    }

    fun setBoxType(value: BoxType?) {
        boxType = value
    }

    /**
     * Reports the custom userSelected flag instead of the View's own selected state.
     */
    override fun isSelected(): Boolean {
        return userSelected
    }

    init {
        binding = ItemMultipleChoiceCellBinding.inflate(LayoutInflater.from(context), this, true)
        imageLoader = ImageLoader.get(context)
    }

    /**
     * Primary color when selected, base2 text color otherwise; the two branches cover every value
     * of the flag.
     */
    private fun setBorderColor() {
        if(userSelected) {
            binding.mainContainer.changeBorderColorTo(context.getColor(R.color.mtk_common_primaryColor))
        }
        else if(!userSelected) {
            binding.mainContainer.changeBorderColorTo(context.getColor(R.color.mtk_common_base2TextColor))
        }
    }

    /**
     * Text is only replaced when non-null, so earlier text stays otherwise. When there is an
     * image, the spinner is hidden on both success and failure, and tapping the image opens the
     * same URL that was loaded.
     */
    private fun setUI(choice: KmmChoice) {
        val localizedChoiceText: String? = choice.localizedChoiceText
        if (localizedChoiceText != null) {
            textString = localizedChoiceText
            binding.choiceText.setText(localizedChoiceText)
            binding.mainContainer.contentDescription = localizedChoiceText
        }

        val localizedImageUrl: String? = choice.getLocalizedImageUrl_2()
        if (localizedImageUrl != null) {
            binding.choiceImageView.visibility = LinearLayout.VISIBLE
            binding.circularLoading.show()
            // Falls back to the raw URL when the helper returns null.
            val safeImageUrl: String = KmmCommonUtil.safeURLForNEXONMedia(url = localizedImageUrl) ?: localizedImageUrl
            imageLoader.load(
                safeImageUrl,
                binding.choiceImageView,
                success = {
                    hideLoadingIndicator()
                },
                failure = {
                    hideLoadingIndicator()
                })
            binding.choiceImageView.setOnClickListener {
                Util.addHaptic(it)
                Util.showPhoto(context, safeImageUrl);
            }
        } else {
            binding.choiceImageView.visibility = LinearLayout.GONE
        }
    }

    /**
     * Posted through runOnMainThread so the spinner is hidden on the main thread whichever thread
     * the loader callbacks use.
     */
    private fun hideLoadingIndicator() {
        Util.runOnMainThread {
            binding.circularLoading.hide()
        }
    }

    /**
     * Redraws the indicator for the stored boxType; rank and null leave the indicators untouched
     * and change only the border.
     */
    fun setMultipleChoiceBox(userSelected: Boolean) {
        this.userSelected = userSelected
        when (boxType) {
            BoxType.checkBox -> {
                binding.checkbox.visibility = LinearLayout.VISIBLE
                binding.radioButton.visibility = LinearLayout.GONE
                // Setting isChecked fires the listener from addButtonObserver, but userSelected
                // already matches, so that listener does nothing and no loop forms.
                binding.checkbox.isChecked = this.userSelected
            }
            BoxType.radioButton -> {
                binding.radioButton.visibility = LinearLayout.VISIBLE
                binding.checkbox.visibility = LinearLayout.GONE
                binding.radioButton.isChecked = this.userSelected
            }
            BoxType.rank -> {
            }
            null -> {}
        }
        setBorderColor()
    }

    /**
     * Shows the rank box and colors its background by selection; a null rankNum leaves the
     * previously shown number in place.
     */
    fun setRankChoiceBox(userSelected: Boolean, rankNum: Int?) {
        this.userSelected = userSelected
        binding.rankBoxLayout.visibility = LinearLayout.VISIBLE
        setBorderColor()
        if (userSelected) {
            binding.rankBoxLayout.changeBGColorTo(context.getColor(R.color.mtk_common_primaryColor))
        }
        else if (!userSelected) {
            binding.rankBoxLayout.changeBGColorTo(context.getColor(R.color.mtk_common_base3GrayColor))
        }

        if (rankNum != null) {
            binding.rankNumber.text = rankNum.toString()
        }
    }

    fun setMultipleChoiceBox(
        choice: KmmChoice?,
        boxType: BoxType?,
        userSelected: Boolean,
        onClicked: ((Boolean) -> Unit)? = null
    ) {
        // A null choice returns before any state changes.
        if(choice == null) { return }
        this.userSelected = userSelected
        // boxType must be stored before the two calls below, because both branch on it.
        this.boxType = boxType
        setMultipleChoiceBox(userSelected)
        setUI(choice)
        addButtonObserver(onClicked)
    }

    /**
     * The root click always toggles. Indicator listeners are attached only for checkbox and radio
     * button types, so rank cells react to root clicks alone.
     */
    private fun addButtonObserver(onClicked: ((Boolean) -> Unit)? = null) {
        binding.root.setOnClickListener {
            userSelected = !userSelected
            Util.addHaptic(it)
            setMultipleChoiceBox(userSelected)
            onClicked?.invoke(userSelected)
        }
        when (boxType) {
            BoxType.checkBox -> {
                binding.checkbox.setOnCheckedChangeListener { it, isChecked ->
                    if (isChecked) {
                        if(!userSelected) {
                            userSelected = true
                            Util.addHaptic(it)
                            setMultipleChoiceBox(userSelected)
                            onClicked?.invoke(userSelected)
                        }
                    } else {
                        if(userSelected) {
                            userSelected = false
                            Util.addHaptic(it)
                            setMultipleChoiceBox(userSelected)
                            onClicked?.invoke(userSelected)
                        }
                    }
                }
            }
            BoxType.radioButton -> {
                binding.radioButton.setOnCheckedChangeListener { it, isChecked ->
                    if (isChecked) {
                        if(!userSelected) {
                            userSelected = true
                            Util.addHaptic(it)
                            setMultipleChoiceBox(userSelected)
                            onClicked?.invoke(userSelected)
                        }
                    } else {
                        if(userSelected) {
                            userSelected = false
                            Util.addHaptic(it)
                            setMultipleChoiceBox(userSelected)
                            onClicked?.invoke(userSelected)
                        }
                    }
                }
            }
            BoxType.rank -> {
            }
            null -> {}
        }
    }

    fun setAsLastTextEntry(
        context: Context,
        placeholderText: String?,
        initialText: String?,
        rankNum: Int?,
        boxType: BoxType,
        onClicked: ((Boolean) -> Unit)? = null,
        onFocusChanged: ((Boolean, String) -> Unit)? = null,
        onTextChanged: ((String) -> Unit)? = null
    ) {
        // Hides the image and choice text and shows the edit field in their place.
        binding.imageAndChoiceContainer.visibility = LinearLayout.GONE
        binding.lastTextEntry.visibility = LinearLayout.VISIBLE
        binding.lastTextEntry.isSingleLine = true
        // Returns true for every editor action, consuming it; only Done drops focus and the
        // keyboard.
        binding.lastTextEntry.setOnEditorActionListener { textView, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                lastTextEntryFocus(false)
            }
            true
        }
        binding.lastTextEntry.setOnFocusChangeListener { view, hasFocus ->
            onFocusChanged?.invoke(hasFocus, binding.lastTextEntry.text.toString())
        }
        binding.lastTextEntry.addTextChangedListener(this)
        // Assigned before setText below, so the initial text is reported to onTextChanged too.
        this.lastTextCallback = onTextChanged
        if(!placeholderText.isNullOrBlank()) {
            binding.lastTextEntry.hint = placeholderText
        }
        else {
            binding.lastTextEntry.hint =
                context.resources.getString(R.string.common_text_other)
        }

        // setText runs after the watcher is registered, so afterTextChanged also recomputes
        // userSelected from the text.
        if(!initialText.isNullOrBlank()) {
            userSelected = true
            binding.lastTextEntry.setText(initialText)
        } else {
            userSelected = false
        }
        this.boxType = boxType
        // Rank cells pass the raw rankNum, so null keeps the old number text while the field
        // defaults to 1.
        if (boxType == BoxType.rank) {
            this.rankNum = rankNum ?: 1
            setRankChoiceBox(userSelected, rankNum)
        } else {
            setMultipleChoiceBox(userSelected)
        }
        setBorderColor()
        addButtonObserver(onClicked)

        // Drops focus whenever the keyboard reports it has disappeared.
        MTKKeyboardAppearance.addListener { isAppeared ->
            if (!isAppeared) {
                lastTextEntryFocus(false)
            }
        }
    }

    private var lastTextCallback: ((String) -> Unit)? = null
    override fun afterTextChanged(editable: Editable?) {
        // Calling toString on a nullable value never returns null (a null Editable gives "null"),
        // so the !! below cannot throw.
        textString = editable.toString()
        lastTextCallback?.invoke(textString!!)

        // Blank text such as "  " unselects the cell. Rank cells skip the redraw, so their
        // background keeps its previous color.
        userSelected = !textString.isNullOrBlank()
        if(boxType != BoxType.rank) {
            setMultipleChoiceBox(userSelected)
        }
    }

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

    /**
     * Shows the rank box. A root click flips the flag, recolors only the border and reports the
     * new state; the rank background and number change only on the next setRankChoiceBox call.
     */
    fun setRankBox(
        choice: KmmChoice?,
        rankNum: Int?,
        userSelected: Boolean,
        onClicked: ((Boolean) -> Unit)? = null
    ) {
        if(choice == null) { return }
        this.userSelected = userSelected
        boxType = BoxType.rank
        setRankChoiceBox(userSelected, rankNum)
        setUI(choice)
        binding.root.setOnClickListener {
            this.userSelected = !this.userSelected
            Util.addHaptic(it)
            setBorderColor()
            onClicked?.invoke(this.userSelected)
        }
    }

    /**
     * Has no effect unless the text entry is visible. Focus is cleared only if the field currently
     * holds it, so the keyboard is not dismissed for other views.
     */
    fun lastTextEntryFocus(shouldFocus: Boolean) {
        if (binding.lastTextEntry.visibility == LinearLayout.VISIBLE) {
            if (shouldFocus) {
                binding.lastTextEntry.requestFocus()
                val imm: InputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(binding.lastTextEntry, InputMethodManager.SHOW_IMPLICIT)
            }
            else if(binding.lastTextEntry.hasFocus()) {
                binding.lastTextEntry.clearFocus()
                Util.dismissKeyboardOnInput(context, binding.lastTextEntry)
            }
        }
    }

    fun setMaxTextLengthForLastTextEntry(maxTextLength: Int) {
        val currentFilters = binding.lastTextEntry.filters
        val filterList = currentFilters.toMutableList()
        // Removes any earlier LengthFilter so repeated calls replace the limit instead of stacking
        // it; other filters are kept.
        filterList.removeAll { it is InputFilter.LengthFilter }
        filterList.add(InputFilter.LengthFilter(maxTextLength))
        binding.lastTextEntry.filters = filterList.toTypedArray()
    }

    fun clearLastTextEntryInput() {
        if (binding.lastTextEntry.visibility == LinearLayout.VISIBLE) {
            // Only non-blank input is cleared. The empty setText triggers afterTextChanged, which
            // unselects the cell and reports "" to the text callback.
            if(!binding.lastTextEntry.text.isNullOrBlank()) {
                binding.lastTextEntry.setText("")
                lastTextEntryFocus(false)
            }
        }
    }
}
