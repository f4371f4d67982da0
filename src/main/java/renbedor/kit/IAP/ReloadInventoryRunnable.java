/*
 * Reloads the virtual goods and their index map from the local database.
 */
package renbedor.kit.IAP;

class ReloadInventoryRunnable implements Runnable{
	@Override
	public void run() {
		LiIAPmanager.ReloadVirtualGoodInventory();
	}
}
