/*
 * Shows the image sizes an account can pick from, five fixed presets followed by the account's
 * custom sizes, and saves the chosen one as the account's active image size. Data loads in the
 * background through onStartDataReady, and its UI step builds the list adapter and wires the
 * buttons and list listeners. The field sizeContainer holds the current pick and is shared by the
 * adapter's checkmarks, the Save button and the long-press and size dialogs. Long-pressing a
 * custom size offers edit or delete, and a successful add or edit reloads the whole list by
 * calling onStartDataReady again.
 */
package com.lorroza.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorroza.android.data.DatabaseHelper;
import com.lorroza.android.data.ImageSize;
import com.lorroza.android.data.WebAccount;
import com.lorroza.android.protoapp.AccountManager;

import java.util.ArrayList;
import java.util.List;

public class ImageSizeList extends AbstractAccountEditActivity {
	/**
	 * A built-in preset size with no stored id; the long-press options dialog never opens for it.
	 */
	public class CannedImageSizeContainer implements ImageSizeContainer {
		String name;
		int size;
		
		public CannedImageSizeContainer(String name, int size) {
			super();
			this.name = name;
			this.size = size;
		}

		public String getName() {
			return name;
		}

		public int getSize() {
			return size;
		}

		@Override
		public boolean isCustom() {
			return false;
		}

		@Override
		public Integer getImageSizeId() {
			return null;
		}

		public String toString() {
			return getSizeDescription(this.size, this.name);
		}
	}

	/**
	 * Wraps a stored ImageSize; its id lets the edit dialog reload the record from the database.
	 */
	public class CustomImageSizeContainer implements ImageSizeContainer {
		private ImageSize imageSize;

		public CustomImageSizeContainer(ImageSize imageSize) {
			super();
			this.imageSize = imageSize;
		}

		public String getName() {
			return imageSize.getName();
		}

		public int getSize() {
			return imageSize.getImageSize();
		}

		@Override
		public boolean isCustom() {
			return true;
		}

		@Override
		public Integer getImageSizeId() {
			return imageSize.getImageSizeId();
		}

		public String toString() {
			return getSizeDescription(this.imageSize.getImageSize(), this.imageSize.getName());
		}
	}

	/**
	 * Draws each row's name, pixel size and checkmark, and moves the checkmark when a row's check
	 * image is tapped.
	 */
	public class ImgSizeAdapter extends ArrayAdapter<ImageSizeContainer> {
		/**
		 * The check image currently drawn as selected, kept so the next selection can reset it to
		 * normal.
		 */
		protected ImageView mainHolder;
		protected List<ImageSizeContainer> items;
		protected SquareSpaceContext context;
		protected int rowResourceId;

		public ImgSizeAdapter(SquareSpaceContext context, int rowResourceId, List<ImageSizeContainer> items) {
			super(context.getContext(), rowResourceId, items);
			this.items = items;
			this.context = context;
			this.rowResourceId = rowResourceId;
		}

		/**
		 * Reuses convertView when given, otherwise inflates a row; either way the listener and
		 * checkmark are set again, because a recycled view may still carry another row's state.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context.getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.image_size_item, null);
			}

			ImageView checkbox = (ImageView) v.findViewById(R.id.activeSize);
			// The position is captured on each bind, so a recycled row's listener points at the
			// item it now shows.
			checkbox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					ImgSizeAdapter.this.selectAccount(items.get(position), view);
				}
			});

			Integer activeSize = null;
			if (sizeContainer != null) {
				activeSize = sizeContainer.getSize();
			}
			final ImageSizeContainer container = items.get(position);
			if (container != null) {
				TextView name = (TextView) v.findViewById(R.id.sizeName);
				name.setText(container.getName());
				TextView pixels = (TextView) v.findViewById(R.id.imgPixels);
				pixels.setText(container.getSize() + "px");
			}

			// A row is drawn checked when its size equals the selection's, e.g. with Medium (350)
			// selected the 350px row gets the selected image; markSelectedAccount also resets the
			// image checked before it.
			if (activeSize != null && activeSize.intValue() == container.getSize()) {
				markSelectedAccount(checkbox);
			} else {
				checkbox.setImageResource(R.drawable.ico_check_normal);
			}
			return v;
		}

		/**
		 * Records the tapped item as the activity-wide selection, which Save later writes to the
		 * account.
		 */
		public void selectAccount(ImageSizeContainer container, View view) {
			sizeContainer = container;
			markSelectedAccount((ImageView) view.findViewById(R.id.activeSize));
		}

		/**
		 * Keeps at most one check image in the selected state by resetting the previously marked
		 * one first.
		 */
		public void markSelectedAccount(ImageView newlySelectedItem) {
			if (mainHolder != null) {
				mainHolder.setImageResource(R.drawable.ico_check_normal);
			}
			mainHolder = newlySelectedItem;
			newlySelectedItem.setImageResource(R.drawable.ico_check_selected);
		}
	}

	/**
	 * Presets first, then custom sizes; rebuilt on every load and backing the list adapter.
	 */
	List<ImageSizeContainer> imageSizeContainers;
	/**
	 * Current pick; null until the account's active size is found or the user taps a row.
	 */
	private ImageSizeContainer sizeContainer;
	/** Whether the size dialog edits sizeContainer (Edit) or adds a new size (Add). */
	private boolean editingSize;

	private Button save;
	private Button cancel;
	private Button addImage;
	private ListView listView;

	/**
	 * Index in imageSizeContainers of the account's active size, or null when no entry matches it.
	 */
	private Integer imageSizeIndex;
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_CUSTOM_SIZE_LONG_PRESS = 1234;
	public static final int ADD_CUSTOM_SIZE_DIALOG = 153489;
	/**
	 * Request code used by callMe, so the caller can recognise this screen's result.
	 */
	public static final int ACTIVITY_CODE = 917337;

	/**
	 * Common view of preset and custom sizes, letting the list, selection and dialogs treat both
	 * alike.
	 */
	public interface ImageSizeContainer {
		boolean isCustom();

		String getName();

		int getSize();

		/**
		 * null for presets, the stored record id for custom sizes.
		 */
		Integer getImageSizeId();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.image_size_list);

		SquareSpaceActivityHelper.setupActionBar(this, getDatabaseHelper(),
				getActiveUser(),
				R.drawable.action_bar_logo_accounts, null, "Image sizes");

		// Save and Add get their listeners only once data has loaded, in updateUi.
		addImage = (Button) findViewById(R.id.addImageSize);
		cancel = (Button) findViewById(R.id.addImageSizeCancel);
		// Cancel finishes without setResult, so the caller gets the default canceled result and
		// the account is not saved.
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ImageSizeList.this.finish();
			}
		});

		save = (Button) findViewById(R.id.saveImageSize);

	}

	@Override
	protected void onStartDataReady() {

		// Loads on a worker thread with no busy indicator; updateUi then applies the results on
		// the Handler's thread.
		startLongRunningProcess(new LongRunningActivityProcess(false, true, null) {

			@Override
			public void runProcess() {
				// A fresh list on each run, so a reload after an add or edit drops stale entries.
				imageSizeContainers = new ArrayList<ImageSizeContainer>();
				imageSizeContainers.add(new CannedImageSizeContainer("Extra Small", 150));
				imageSizeContainers.add(new CannedImageSizeContainer("Small", 200));
				imageSizeContainers.add(new CannedImageSizeContainer("Medium", 350));
				imageSizeContainers.add(new CannedImageSizeContainer("Large", 480));
				imageSizeContainers.add(new CannedImageSizeContainer("Extra Large", 600));

				List<ImageSize> sizes = AccountManager.getInstance().getImageSizes(getActiveUser(),
						ImageSizeList.this);

				WebAccount account = getActiveUser();
				imageSizeIndex = null;
				Integer activeImageSize = account.getActiveImageSize();

				for (int i = 0; i < sizes.size(); i++) {
					ImageSize size = sizes.get(i);

					imageSizeContainers.add(new CustomImageSizeContainer(size));

				}
				// The scan does not stop at a match, so the last equal size wins: with active size
				// 350 and a custom 350 entry at index 5, imageSizeIndex ends at 5 rather than the
				// Medium preset at 2.
				for (int i = 0; i < imageSizeContainers.size(); i++) {
					ImageSizeContainer size = imageSizeContainers.get(i);

					if (activeImageSize != null && size.getSize() == activeImageSize) {
						imageSizeIndex = i;
					}
				}
			}

			@Override
			public void updateUi() {

				addImage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// editingSize false makes onPrepareDialog open the size dialog with empty
						// fields for a new entry.
						editingSize = false;
						showDialog(ADD_CUSTOM_SIZE_DIALOG);
					}
				});

				save.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						WebAccount account = getActiveUser();
						// sizeContainer stays null when the account has no active size and the
						// user picks none; the account then keeps its size.
						if (sizeContainer != null) {
							account.setActiveImageSize(sizeContainer.getSize());
						}
						DatabaseHelper dh = getDatabaseHelper();
						dh.saveUserLocal(account);
						setResult(RESULT_OK);
						finish();
					}
				});

				listView = (ListView) findViewById(R.id.imageSizeListView);

				// A new adapter on each load, which is how a reload after an add or edit shows the
				// updated list.
				ImgSizeAdapter list = new ImgSizeAdapter(ImageSizeList.this, R.layout.image_size_item,
						imageSizeContainers);
				listView.setAdapter(list);
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				// Preselects the account's active size so Save keeps it if the user picks nothing
				// else.
				if (imageSizeIndex != null) {
					sizeContainer = imageSizeContainers.get(imageSizeIndex);
					listView.setItemChecked(imageSizeIndex, true);
				}

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
						// Redrawing all rows lets getView move the checkmark to the row matching
						// the new selection.
						sizeContainer = imageSizeContainers.get(position);

						ArrayAdapter<ImageSizeContainer> data = (ArrayAdapter<ImageSizeContainer>) listView.getAdapter();
						data.notifyDataSetChanged();
					}
				});

				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						boolean handled = false;
						// The selection changes even on a long press; only custom sizes open the
						// options dialog, and presets return false as unhandled.
						sizeContainer = imageSizeContainers.get(position);
						if (sizeContainer.isCustom()) {
							handled = true;
							showDialog(DIALOG_CUSTOM_SIZE_LONG_PRESS);
						}
						return handled;
					}
				});

			}
		});
	}

	/**
	 * showDialog builds each dialog once and reuses it afterwards, so the per-show field contents
	 * and the OK action are set in onPrepareDialog instead.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {

			case ADD_CUSTOM_SIZE_DIALOG: {
				AlertDialog alertDialog;
				LayoutInflater factory = LayoutInflater.from(this);
				View layout = factory.inflate(R.layout.image_size_edit, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// OK gets no listener here because onPrepareDialog replaces it on each show with
				// one bound to the current add or edit.
				builder.setTitle("Custom image size")
						.setView(layout)
						.setCancelable(true)
						.setPositiveButton("OK", null)
						.setNegativeButton(R.string.cancel, null);
				alertDialog = builder.create();
				alertDialog.setCanceledOnTouchOutside(true);
				result = alertDialog;

				break;
			}

			case DIALOG_CUSTOM_SIZE_LONG_PRESS: {
				AlertDialog alertDialog;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Custom image size options")
						.setCancelable(true)
						.setPositiveButton("Edit", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Closes the options dialog and flags an edit so onPrepareDialog
								// fills the size dialog from sizeContainer's stored record.
								ImageSizeList.this.dismissDialog(DIALOG_CUSTOM_SIZE_LONG_PRESS);
								editingSize = true;
								showDialog(ADD_CUSTOM_SIZE_DIALOG);
							}
						})
						.setNeutralButton("Delete", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialogInterface, int i) {

								// Deletes by the selected entry's pixel value, then drops that
								// entry from the adapter and redraws the list.
								AccountManager.getInstance().deleteCustomSize(getActiveUser(),
										sizeContainer.getSize(), ImageSizeList.this);

								ArrayAdapter<ImageSizeContainer> data = (ArrayAdapter<ImageSizeContainer>) listView.getAdapter();
								data.remove(sizeContainer);
								data.notifyDataSetChanged();

								// The selection then moves to the last entry of
								// imageSizeContainers.
								sizeContainer = imageSizeContainers.get(imageSizeContainers.size() - 1);

							}

						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				alertDialog = builder.create();
				alertDialog.setCanceledOnTouchOutside(true);
				result = alertDialog;

				break;
			}
			default: {
				result = super.onCreateDialog(id);
			}
		}
		return result;
	}

	/**
	 * Runs before every show of a managed dialog: restyles its buttons and, for the size dialog,
	 * refreshes its fields and OK action.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (DIALOG_CUSTOM_SIZE_LONG_PRESS == id || ADD_CUSTOM_SIZE_DIALOG == id) {
			Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
			// Each button is null-checked since a dialog may not offer all three.
			if (button != null) {
				button.setBackgroundResource(R.drawable.button_light_default);
				button.setTextColor(Color.BLACK);
			}
			button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL);
			if (button != null) {
				button.setBackgroundResource(R.drawable.button_light_default);
				button.setTextColor(Color.BLACK);
			}
			button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
			if (button != null) {
				button.setBackgroundResource(R.drawable.button_light_default);
				button.setTextColor(Color.BLACK);
			}
		}
		if (ADD_CUSTOM_SIZE_DIALOG == id) {
			final AlertDialog alertDialog = ((AlertDialog) dialog);
			// null when adding a new size, otherwise the id of the custom size being edited
			final Integer imageSizeId = sizeContainer == null || !editingSize ? null : sizeContainer.getImageSizeId();
			// Captured for the background task below, which uses it to choose between add and
			// edit.
			final Integer existingId = imageSizeId;
			// When editing, the fields are filled from the database record rather than from the
			// list item.
			if (imageSizeId != null) {
				DatabaseHelper dh = getDatabaseHelper();
				ImageSize imageSize = dh.getImageSizeForId(imageSizeId);
				((TextView) alertDialog.findViewById(R.id.imageSizeName)).setText(imageSize.getName());
				((TextView) alertDialog.findViewById(R.id.imageSizeSize)).setText(imageSize.getImageSize().toString());
			}
			else {
				((TextView) alertDialog.findViewById(R.id.imageSizeName)).setText("");
				((TextView) alertDialog.findViewById(R.id.imageSizeSize)).setText("");
			}

			// Replaces the OK listener on every show so that it uses this show's existingId.
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					String isValue = ((TextView) alertDialog.findViewById(R.id.imageSizeSize)).getText().toString()
							.trim();
					Integer temp;
					try {
						// Input is trimmed first, so " 250 " parses to 250, while "25.5" or an
						// empty field shows the toast and nothing is saved.
						temp = Integer.parseInt(isValue);
					} catch (NumberFormatException nfe) {
						Toast.makeText(ImageSizeList.this, "Image size must be a valid integer.", Toast.LENGTH_LONG)
								.show();
						return;
					}
					final Integer newSize = temp;

					// Saving runs off the UI thread with a busy indicator shown.
					startLongRunningProcess(new LongRunningActivityProcess(true, true,
							null) {

						boolean added;

						@Override
						public void runProcess() {
							String sizeName = ((TextView) alertDialog.findViewById(R.id.imageSizeName)).getText()
									.toString().trim();

							// No existing id means a new size; otherwise the stored record with
							// that id is updated.
							if (existingId == null) {
								added = AccountManager.getInstance().addCustomImageSize(getActiveUser(), newSize,
										sizeName, ImageSizeList.this);
							}
							else {
								added = AccountManager.getInstance().editImagesSize(getActiveUser(), existingId,
										newSize, sizeName, ImageSizeList.this);
							}

						}

						@Override
						public void updateUi() {
							// On success the whole screen reloads through onStartDataReady; a
							// false result is reported as a duplicate size.
							if (added) {
								onStartDataReady();
							}

							else {
								showError("Image size already exists.");
							}
						}

					});

				}
			});

		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void notifyEvent(Intent intent, String messageType) {
		// no action
	}

	/**
	 * Opens this screen for a result under ACTIVITY_CODE; Save then reports RESULT_OK.
	 */
	public static void callMe(Activity source, String messageType) {
		callMeParentForResult(source, ImageSizeList.class, messageType, ImageSizeList.ACTIVITY_CODE);
	}

	/**
	 * Formats a size as, for example, "350px - Medium"; both container types use it for toString.
	 */
	private static String getSizeDescription(Integer size, String name) {
		return size + "px - " + name;
	}

	@Override
	public boolean isActiveV6() {
		WebAccount u = ActiveAccountHelper.getActiveUser(this);
		// With no active user the account counts as V6.
		return u == null ? true : u.isV6();

	}

}
