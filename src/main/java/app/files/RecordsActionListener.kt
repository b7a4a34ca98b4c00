/*
 * One listener class serves several buttons of the records screen, and the action given at
 * construction picks the branch. Every branch reads or changes state held by the fragment: the
 * selected date, edit mode, the adapter's checked IDs and the list filters. The dialog branches
 * hand their final step to other listeners, which receive the fragment and the data prepared here.
 */
package app.files

import android.view.View
import androidx.appcompat.app.AlertDialog
import app.auth.DialogClickListener as ConfirmClickListener
import app.camera.util.CameraUiUtils
import com.miriza.sellerhelper.R

/**
 * 文件页 Fragment 的 5 个交互操作（用 action 分流）。
 *   0 = 日期下拉
 *   1 = 进入/退出编辑
 *   2 = 全选 / 取消全选
 *   3 = 删除已选（确认 dialog）
 *   其它 = 类型 tab click（tag 区分 ship / return / all / photo / video）
 */
class RecordsActionListener(
    private val fragment: RecordsFragment,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> {
                // A copy of recentRecords, so the list shown and the list handed to the click
                // listener stay the same while the dialog is open.
                val dates = fragment.recentRecords.toList()
                // If the current date is not in the list, the first entry is preselected.
                val currentIdx = dates.indexOf(fragment.selectedDate).takeIf { it >= 0 } ?: 0
                val ctx = fragment.requireContext()
                // This one-element array is shared by the adapter and the dialog listener, so both
                // see the same current choice.
                val selected = intArrayOf(currentIdx)
                val adapter = ChoiceAdapter(ctx, dates, selected)
                AlertDialog.Builder(ctx).apply {
                    setTitle(R.string.records_select_date)
                    setSingleChoiceItems(adapter, currentIdx, DialogClickListener(selected, fragment, dates, 0))

                    // A null listener just lets Cancel dismiss the dialog without changing the
                    // date.
                    setNegativeButton(android.R.string.cancel, null)
                }.show()
            }
            1 -> {
                if (fragment.editMode) {
                    fragment.setEditMode(false)
                } else {
                    fragment.setEditMode(true)
                }
            }
            2 -> {
                val adapter = fragment.adapter
                // Compares sizes only. With a null adapter both sides are 0, so the result counts
                // as all checked.
                val allChecked = (adapter?.checkedIds()?.size ?: 0) >= (adapter?.itemsList()?.size ?: 0)
                if (adapter != null) {
                    // With 3 of 5 checked, allChecked is false, so all 5 record IDs are added.
                    // With 5 of 5 checked, the checked IDs are cleared.
                    if (!allChecked) adapter.checkedIds().addAll(adapter.itemsList().map { it.recordId })
                    else adapter.checkedIds().clear()
                    // The whole list is redrawn because any row's check state may have changed.
                    adapter.notifyDataSetChanged()
                }
                // Runs even when there is no adapter.
                fragment.updateCounts()
            }
            3 -> {
                val adapter = fragment.adapter
                // Only IDs that are both checked and still in the list are deleted. Stale checked
                // IDs are ignored.
                val checked = adapter?.itemsList()?.filter { adapter.checkedIds().contains(it.recordId) } ?: emptyList()
                // When nothing is selected, a toast replaces the confirmation dialog.
                if (checked.isEmpty()) {
                    CameraUiUtils.showToast(fragment.requireContext(), fragment.requireContext().getString(R.string.records_delete_empty), false)
                    return
                }
                AlertDialog.Builder(fragment.requireContext()).apply {
                    // The count is the filtered list's size, for example 3 when three of the
                    // checked IDs are still listed.
                    setMessage(fragment.getString(R.string.records_delete_confirm, checked.size))
                    // The list passed on is the one built before the dialog opened, so rows
                    // checked or unchecked later do not change what gets deleted.
                    setPositiveButton(android.R.string.yes, ConfirmClickListener(2, checked, fragment))

                    setNegativeButton(android.R.string.no, null)
                }.show()
            }

            else -> {
                // The cast throws if the tag is not a String. An unknown tag leaves the filters
                // unchanged but still refreshes.
                val tag = v.tag as String
                when (tag) {
                    "ship" -> { fragment.filterIndex = 0; fragment.typeFilter = null }
                    "return" -> { fragment.filterIndex = 1; fragment.typeFilter = null }
                    "all"  -> { fragment.filterIndex = -1; fragment.typeFilter = null }
                    "photo" -> { fragment.filterIndex = -1; fragment.typeFilter = false }
                    "video" -> { fragment.filterIndex = -1; fragment.typeFilter = true }
                }
                // filterIndex -1 means no ship/return filter. typeFilter null shows both kinds,
                // false photos only and true videos only.
                fragment.updateFilterButtons()
                // The filter buttons are updated first, then the list is reloaded with the new
                // filters.
                fragment.refreshList()
            }

        }


    }
}
