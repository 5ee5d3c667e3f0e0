package org.ixvoro.videoeditor.activity;

/**
 * Clears head and end title selection only for a selectable activeTheme2, then always reapplies
 * activeTheme2, even when it is null.
 */
class SelectionResetTask implements Runnable {

	DelayedLayoutRunnable owner;

	SelectionResetTask(DelayedLayoutRunnable owner) {
		this.owner = owner;
	}
	@Override
	public void run() {
		if (owner.activity.activeTheme2 != null && owner.activity.activeTheme2.selectable) {
			if (owner.activity.titleEditView != null) {
				owner.activity.titleEditView.setEndSelect(false);
				owner.activity.titleEditView.setHeadSelect(false);
			}
			if (owner.activity.titleEditState != null) {
				owner.activity.titleEditState.endChecked = false;
				owner.activity.titleEditState.headChecked = false;
			}
			owner.listener.updateEndSelection();
			owner.listener.updateHeadSelection();
		}
		owner.activity.applyThemeItem(owner.activity.activeTheme2);

	}

}
