/*
 * Shows a bottom sheet list of player options, such as speeds, chapters, tracks or settings, and
 * reports the tapped row to a ProgressListener before closing. newInstance packs the sheet type, a
 * selected-index string and the item list into arguments. onViewCreated reads them back and builds
 * the adapter, whose binding formats each row according to the sheet type. The listener is not
 * kept in the arguments, so the owner must call setCallback; onDestroyView clears it together with
 * the binding and the adapter.
 */
package com.ralronia.aegis.ui.view.internal

import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import databinding.OptionItemBinding
import databinding.SheetBinding
import ids.SheetIds
import player.ui.ProgressListener
import app.model.Chapter
import app.crash.DrawableIds
import app.crash.StyleIds
import app.crash.ViewIds
import vdo.player.util.PlayerUtils

internal class PlayerOptionsSheet : BottomSheetDialogFragment() {

    private var _binding: SheetBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws a
     * NullPointerException.
     */
    private val binding: SheetBinding get() = _binding!!

    /**
     * When this is null, a tap only dismisses the sheet.
     */
    private var callback: ProgressListener? = null

    private var items: ArrayList<*>? = null
    private var viewType: Int? = null
    /**
     * This holds the selected row index as text, parsed with toInt for the speed and track types;
     * when it is null, binding returns before setting the mark icon.
     */
    private var args: String? = null
    private var recyclerView: RecyclerView? = null

    fun setCallback(actionCallBack: ProgressListener) {
        this.callback = actionCallBack
    }

    override fun getTheme() = StyleIds.bottomSheetTheme

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), theme).apply {
            val bottomSheetBehavior = behavior
            // The sheet starts collapsed here; onStart later expands it and sets skipCollapsed, so
            // a drag down hides it instead of stopping halfway.
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED

            // In landscape the sheet only takes 60% of the screen width
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // The width is changed in the show listener because the sheet container is found
                // only once the dialog is shown; for example, a 2400 px wide screen gives a width
                // of 1440 px.
                setOnShowListener { dialog ->
                    (dialog as BottomSheetDialog).findViewById<View>(SheetIds.bottomSheet)?.let { bottomSheet ->

                        val layoutParams = bottomSheet.layoutParams
                        layoutParams.width = (resources.displayMetrics.widthPixels * 0.6).toInt()
                        bottomSheet.layoutParams = layoutParams
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = SheetBinding.inflate(inflater, container, false)
        // Copies the activity's layout direction so the sheet mirrors in right-to-left locales.
        val direction = requireActivity().window.decorView.layoutDirection

        binding.root.setBackgroundResource(DrawableIds.sheetBackground)
        binding.root.layoutDirection = direction

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        // Detaching the adapter lets the RecyclerView drop the inner adapter, which holds a
        // reference to this fragment.
        recyclerView?.adapter = null
        recyclerView = null
        callback = null
    }

    override fun onStart() {
        super.onStart()
        // The fragment's root sits inside the sheet container that carries the
        // BottomSheetBehavior; BottomSheetBehavior.from throws if that container has no such
        // behavior.
        val bottomSheet = requireView().parent as View
        BottomSheetBehavior.from(bottomSheet).apply {
            state = BottomSheetBehavior.STATE_EXPANDED
            skipCollapsed = true
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewType = arguments?.getInt("view_type")
        args = arguments?.getString("args")
        // The cast requires a "list" argument, which newInstance always sets.
        items = arguments?.get("list") as ArrayList<*>

        recyclerView = view.findViewById(ViewIds.optionsList)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.adapter = OptionsAdapter(items)
    }

    private inner class OptionViewHolder(binding: OptionItemBinding) :
        RecyclerView.ViewHolder(binding.root), View.OnClickListener {

        val titleView: TextView = binding.textTitle
        val iconView: ImageView = binding.icon

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            // This reports the item, its adapter position and the sheet type, then closes the
            // sheet.
            callback?.onItemUpdate(items?.get(bindingAdapterPosition), bindingAdapterPosition, viewType)
            this@PlayerOptionsSheet.dismiss()
        }

    }

    private inner class OptionsAdapter(private val items: ArrayList<*>?) :
        RecyclerView.Adapter<OptionViewHolder>() {

        /**
         * The viewType parameter is RecyclerView's per-item type and goes unused, since every row
         * uses the same layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder =
            OptionViewHolder(OptionItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        /**
         * A null list gives zero rows.
         */
        override fun getItemCount() = items?.size ?: 0

        override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
            // This viewType is the fragment's sheet type from the arguments, so every row in one
            // sheet takes the same branch.
            when (viewType) {
                // playback speeds
                1 -> {
                    val labels = items as ArrayList<Float>
                    // Whole speeds drop the decimal. For example, 1.5 gives 15 mod 10 = 5, shown
                    // as "1.5x", while 2.0 gives 20 mod 10 = 0, shown as "2x".
                    if ((labels[position] * 10).toInt().mod(10) != 0) {
                        holder.titleView.text = String.format("%sx", labels[position])
                    } else {
                        holder.titleView.text = String.format("%sx", labels[position].toInt())
                    }

                    val index = args?.toInt() ?: return
                    // Rows are compared by value, not position, so a repeated speed would mark
                    // each copy; the early return skips the INVISIBLE reset that recycled rows
                    // otherwise need.
                    if (labels[position] == labels[index]) {
                        holder.iconView.visibility = View.VISIBLE
                        return
                    }
                    holder.iconView.visibility = View.INVISIBLE
                }
                
                // track options
                3, 6 -> {
                    val options = items?.filterIsInstance<BaseCalvaRixControlView.TrackOption>()
                            as ArrayList<BaseCalvaRixControlView.TrackOption>
                    // The row label comes from the option's own toString.
                    holder.titleView.text = options[position].toString()

                    val index = args?.toInt() ?: return
                    // As for speeds, equality picks the marked row; an index of -1 (no current
                    // track) marks none.
                    if (options.getOrNull(index) == options[position]) {
                        holder.iconView.visibility = View.VISIBLE
                        return
                    }
                    holder.iconView.visibility = View.INVISIBLE
                }
                
                4 -> {
                    val labels = items?.filterIsInstance<String>() as ArrayList<String>
                    // A setting key is mapped to a localized title and an icon resource.
                    holder.titleView.text = PlayerUtils.getSettingTitle(context!!, labels[position])
                    holder.iconView.setImageResource(PlayerUtils.settingToId(labels[position]))
                }
                
                5 -> {
                    val labels = items?.filterIsInstance<String>() as ArrayList<String>
                    holder.titleView.text = PlayerUtils.getSettingTitle(context!!, labels[position])
                    holder.iconView.setImageResource(PlayerUtils.settingToId(labels[position]))
                }
                
                // chapters
                2 -> {
                    val itemList = items?.filterIsInstance<Chapter>() as ArrayList<Chapter>
                    // For example, a chapter titled Intro shows as "Intro • " followed by its
                    // start seconds formatted as a clock.
                    holder.titleView.text = String.format(
                        "%s • %s ", itemList[position].title,
                        PlayerUtils.formatSecondsAsClock(itemList[position].startTime)
                    )
                    holder.iconView.setImageResource(DrawableIds.chapterIcon)

                }
            }
        }
    }

    companion object {

        /**
         * The index is kept as a string and parsed back by the adapter; the viewType picks which
         * branch binds the rows.
         */
        fun newInstance(viewType: Int, index: String?, options: ArrayList<*>): PlayerOptionsSheet {
            return PlayerOptionsSheet().also {
                val bundle = Bundle()
                bundle.putInt("view_type", viewType)
                bundle.putString("args", index)
                // Track options are Parcelable, the other items Serializable.
                if (options.all { it is Parcelable }) bundle.putParcelableArrayList("list", options as ArrayList<Parcelable>)
                else bundle.putSerializable("list", options)
                // Arguments survive fragment recreation, which is why the sheet's data travels
                // this way and not through fields.
                it.arguments = bundle
            }
        }
    }
}
