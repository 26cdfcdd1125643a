/*
 * Shows one checkable row per program type and stores the user's choices in Config's program type
 * filter set, forcing the program list to reload after each change. A row is checked when its type
 * is absent from that set. Toggling a row therefore updates the set, and the adapter derives every
 * row's state from Config again when rows are rebound. The menu items either empty the set or fill
 * it with every type.
 */
package cz.alrino.android.tvprogram.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter

import butterknife.ButterKnife

import cz.alrino.android.tvprogram.R
import cz.alrino.android.tvprogram.activity.ProgramListActivity
import cz.alrino.android.tvprogram.core.Config
import cz.alrino.android.tvprogram.core.Hint
import cz.alrino.android.tvprogram.model.Program
import cz.alrino.android.tvprogram.model.ProgramTypeEnum
import cz.alrino.android.tvprogram.service.HintService
import cz.alrino.android.tvprogram.view.HintView
import cz.alrino.android.tvprogram.view.ProgramTypeView

import eu.inmite.android.fw.SL
import eu.inmite.android.fw.helper.AHelper

import java.util.LinkedHashSet
import java.util.LinkedList

class ProgramTypeFilterFragment : ProjectBaseListFragment() {

    /**
     * Held so the menu actions can rebind rows after changing the filter.
     */
    private lateinit var mAdapter: ProgramTypesAdapter<Program>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onStart() {
        super.onStart()
        AHelper.sendView("/ProgramTypeList")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return createView(R.layout.fragment_list_with_hint)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ButterKnife.bind(this, view)

        fillFilterList()
        displayHint()

        val config = SL.get(Config::class.java)

        listView.onItemClickListener = object : AdapterView.OnItemClickListener {

            override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                // The row's state is flipped on the view first, and the new value and its type are
                // passed to Config, which getView reads when the row is rebound.
                val programTypeView = view as ProgramTypeView
                programTypeView.isChecked = !programTypeView.isChecked
                config.updateProgramTypeFiler(programTypeView.programType, programTypeView.isChecked)
                // Each toggle triggers a program reload so the list reflects the filter.
                ProgramListActivity.forceReloadProgram()
            }

        }
    }

    private fun displayHint() {
        // The hint is shown only while HintService allows it; its dismiss button marks it as
        // shown.
        if (SL.get(HintService::class.java).isHintShowable(Hint.PROGRAM_TYPE_FILTER)) {
            view!!.findViewById<HintView>(R.id.hint).visibility = View.VISIBLE
            view!!.findViewById<HintView>(R.id.hint).setMessage(R.string.hint_program_type_filter)
            view!!.findViewById<HintView>(R.id.hint).setEventListener(object : HintView.EventListener {
                override fun onDismissButtonClicked() {
                    SL.get(HintService::class.java).setHintShowed(Hint.PROGRAM_TYPE_FILTER)
                }

                override fun onActionButtonClicked() {

                }
            })
        }
    }

    /**
     * Program objects serve only to carry a display name and a type, one per enum value in
     * declaration order.
     */
    private fun fillFilterList() {
        val typeValues = ProgramTypeEnum.values()
        val typeItems = LinkedList<Program>()
        for (value in typeValues) {
            val item = Program()
            item.name = getString(value.nameResourceId)
            item.type = value
            typeItems.add(item)
        }

        mAdapter = ProgramTypesAdapter(requireActivity(), R.layout.program_type_item, typeItems)

        adapter = mAdapter
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.filter_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // An empty set leaves every row checked.
            R.id.reset -> {
                val config = SL.get(Config::class)
                config.setProgramTypeFilter(LinkedHashSet())
                ProgramListActivity.forceReloadProgram()
                // Rebinds the visible rows so their check marks follow the new set.
                mAdapter.notifyDataSetChanged()
            }
            // Putting every type name into the set leaves every row unchecked, since getView
            // checks a row only when its type is absent.
            R.id.select_all -> {
                val config = SL.get(Config::class)
                config.setProgramTypeFilter(ProgramTypeEnum.values().map { it.toString() }.toSet())
                ProgramListActivity.forceReloadProgram()
                mAdapter.notifyDataSetChanged()
            }
        }
        // The base result is returned even for the handled items.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    inner class ProgramTypesAdapter<T>(context: Context, resource: Int, objects: List<T>) : ArrayAdapter<T>(context, resource, objects) {
        private val mConfig = SL.get(Config::class.java)

        /**
         * Reuses a recycled row when one is given and reapplies name, type and checked state,
         * since a recycled view still shows its previous row.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val resultView: ProgramTypeView = if (convertView == null) {
                LayoutInflater.from(context).inflate(R.layout.program_type_item, parent, false) as ProgramTypeView
            } else {
                convertView as ProgramTypeView
            }
            val programType = getItem(position) as Program
            resultView.setName(programType.name)
            resultView.setType(programType.type)
            // Compares by the enum's string form, which matches how the select-all action fills
            // the set.
            resultView.isChecked = !mConfig.programTypeFilterSet.contains(programType.type.toString())
            return resultView
        }
    }

}
