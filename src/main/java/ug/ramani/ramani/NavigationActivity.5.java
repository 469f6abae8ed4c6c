package ug.ramani.ramani;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;
import org.mapsforge.map.android.view.MapView;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
@SuppressWarnings("deprecation")
public class NavigationActivity extends Activity {

	ArrayList<String[]> places;

	Dialog navSearch;
	Dialog placeList;

	private XMPPConnection connection;

	Utils utils;
	DbUtils dbutils;
	XMPPUtils xmppUtils;
	ProgressDialog pdialog;
	MapView m;

	ArrayAdapter contactGroupAdpt = null;

	ArrayList<String[]> rosterGroups;

	boolean postingData = false;

	public void uploadDataSilent(final boolean verbose) {
		postingData = true;
		if (verbose) {
			pdialog.setMessage("Uploading records...");
			pdialog.show();
		}
		AsyncTask<Void, Void, Integer> asyncTask = new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {
				int id = 0;
				ArrayList<String[]> places = utils.getAllFavNew();
				if (places.size() > 0) {
					id = Integer.parseInt(places.get(0)[5]);
					// LOAD
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					for (int i = 0; i < places.size(); i++) {
						if (places.get(i)[4] != null && places.get(i)[4].length() > 0) {
							nameValuePairs.add(new BasicNameValuePair("longitude[]", places.get(i)[0]));
							nameValuePairs.add(new BasicNameValuePair("latitude[]", places.get(i)[1]));
							nameValuePairs.add(new BasicNameValuePair("name[]", places.get(i)[2]));
							nameValuePairs.add(new BasicNameValuePair("zoom[]", places.get(i)[3]));
							nameValuePairs.add(new BasicNameValuePair("feature[]", places.get(i)[4]));
						}
					}
					String result = utils.uploadData(nameValuePairs, "http://upload.example/data.json");
					if (!result.startsWith("saved"))
						id = 0;
				} else {
					Log.e("DATA", "EMPTY");
				}
				return id;
			}

			@Override
			protected void onPostExecute(Integer id) {
				if (id > 0) {
					utils.resetFav(id);
					updateData(verbose);
				} else {
					postingData = false;
				}
			}

		};

		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void savePoint(String pname, String plat, String plon, String zoom, String pfeature) {
		dbutils.insert(pname, plat, plon, zoom, pfeature);
		utils.saveRoadSign(plon, plat, pfeature, pname, zoom);
		if (!postingData)
			uploadDataSilent(false);
		logUser(pname + " - Saved successfully");
	}

	public void startRoadMap() {
		if (mapRoad) {
			logUser("Road Saved");
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("New Road");
			alert.setMessage("Message");
			// Set an EditText view to get user input
			final EditText input = new EditText(this);
			input.setText(roadName);
			alert.setView(input);
			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Editable value = input.getText();
					roadName = value.toString();
					// Insert road point in database
					savePoint(roadName, currentLat, currentLon, "18", "tertiary");
					mapRoad = true;
				}
			});
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			alert.show();
		}
	}

	String currentLon = "32.582624";
	String currentLat = "0.312901";
	String roadName = "";
	boolean mapRoad = false;

	public void speedLimit() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Speed");
		alert.setMessage("Speed limit value");
		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		input.setText("50");
		alert.setView(input);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Editable value = input.getText();
				// Insert road point in database
				savePoint(value.toString(), currentLat, currentLon, "18", "speed");
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.show();
	}

	ArrayList<String> contactgroups;

	public void showContactGroups() {
		if (connection == null) {
			logUser("You are offline");
		} else if (rosterGroups != null) {
			navSearch = new Dialog(this);
			navSearch.requestWindowFeature(Window.FEATURE_NO_TITLE);
			navSearch.setContentView(R.layout.contactgroup);
			navSearch.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			navSearch.setCancelable(true);
			ListView lv = (ListView) navSearch.findViewById(R.id.groups);
			lv.setClickable(true);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

				}

			});
			rosterGroups = utils.getAllGroups();
			contactgroups = new ArrayList<String>();
			if (rosterGroups != null && rosterGroups.size() > 0) {
				for (String[] ri : rosterGroups) {
					try {
						contactgroups.add(ri[0]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			contactGroupAdpt = new ArrayAdapter<String>(NavigationActivity.this, R.layout.place_name_list, contactgroups);
			lv.setAdapter(contactGroupAdpt);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
					contactGroupOptions(position);
					navSearch.dismiss();
				}
			});
			Button btnGo = (Button) navSearch.findViewById(R.id.add_group);
			navSearch.show();
			btnGo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addContactGroup();
					navSearch.dismiss();
				}
			});
		} else {
			logUser("Empty Group list");
		}
	}

	public void loadContactGroups() {
		String nickName = getPref("device_description");
		if (nickName == null) {
			nickName = getPref("phone");
		}
		if (nickName.length() == 0) {
			nickName = getPref("phone");
		}
		final String nName = nickName;
		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				rosterGroups = utils.getAllGroups();
				if (rosterGroups != null && rosterGroups.size() > 0)
					xmppUtils.mucGroups(connection, rosterGroups, nName);
				return "";
			}

			@Override
			protected void onPostExecute(String conn) {

			}
		};

		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void contactGroupOptions(final int position) {
		Dialog dlg = new Dialog(this);
		dlg.setContentView(R.layout.favorite_place_options);
		dlg.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		String[] options = new String[] { "Invite Member", "Show Members", "Show on Map", "Leave Group", "See Distance From", "Request Location" };
		FavOptionArrayAdapter adpt = new FavOptionArrayAdapter(this, options);
		new AlertDialog.Builder(this).setAdapter(adpt, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// Invite member
					inviteMember(position);
					break;
				case 1:
					// Show Members
					showContactGroupMembers(position);
					break;
				case 2:
					// Show on Map
					break;
				case 3:
					// Leave group
					deleteGroup(position);
					break;
				case 4:
					// See Distance From
					sendLocationRequest("groupchat", rosterGroups.get(position)[1], rosterGroups.get(position)[0]);
					break;
				case 5:
					// Request Location
					utils.sendMessage("location_request", "", "", "", "", "", rosterGroups.get(position)[1], "groupchat", "", "", connection);
					break;
				}
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		}).setTitle("Options").setCancelable(false).show();
	}

	public void inviteMember(final int position) {
		MultiUserChat g = new MultiUserChat(connection, rosterGroups.get(position)[1]);
		utils.addContactToGroup(g, connection, rosterGroups.get(position)[0]);
	}

	public void showContactGroupMembers(final int position) {
		MultiUserChat g = new MultiUserChat(connection, rosterGroups.get(position)[1]);
		List<Affiliate> members = null;
		String error_msg = "";
		try {
			members = (List<Affiliate>) g.getMembers();
		} catch (SmackException.NoResponseException e) {
			e.printStackTrace();
			error_msg = e.getMessage();
		} catch (XMPPException.XMPPErrorException e) {
			e.printStackTrace();
			error_msg = e.getMessage();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
			error_msg = e.getMessage();
		}
		if (members != null) {
			if (members.size() == 0) {
				logUser("No members were found at this time");
			} else {
				displayMembers(members);
			}
		} else {
			logUser(error_msg);
		}
	}

	public void displayMembers(List<Affiliate> members) {
		int i = 0;
		try {
			placeList = new Dialog(this);
			placeList.setContentView(R.layout.place_list);
			// LOAD MEMBERS
			String mNames[] = new String[members.size()];
			String mPhones[] = new String[members.size()];
			Drawable mPhotos[] = new Drawable[members.size()];
			for (Affiliate m : members) {
				mNames[i] = m.getNick();
				mPhones[i] = m.getJid().replace("rm", "");
				mPhones[i] = mPhones[i].replace("@xmpp.example", "");
				mPhotos[i] = getResources().getDrawable(R.drawable.missing);
				i++;
			}
			// PLACE LIST
			placeList.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			InstructionArrayAdapter adpt = new InstructionArrayAdapter(this, mNames, mPhones, mPhotos);
			new AlertDialog.Builder(this).setAdapter(adpt, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

				}
			}).setPositiveButton("Okay", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			}).setTitle("Group Members").setCancelable(false).show();
		} catch (Exception e1) {
			Log.e("ERROR", e1.getMessage());
		}
	}

	public void addContactGroup() {
		if (connection == null) {
			logUser("You are currently offline");
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("New Group");
			alert.setMessage("Message");
			// Set an EditText view to get user input
			final EditText input = new EditText(this);
			alert.setView(input);
			String nickName = getPref("device_description");
			if (nickName == null) {
				nickName = getPref("phone");
			}
			if (nickName.length() == 0) {
				nickName = getPref("phone");
			}
			final String nName = nickName;
			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					final Editable value = input.getText();
					AsyncTask<Void, Void, MultiUserChat> asyncTask = new AsyncTask<Void, Void, MultiUserChat>() {

						@Override
						protected MultiUserChat doInBackground(Void... params) {
							return xmppUtils.createContactGroup(value.toString(), connection, nName);
						}

						@Override
						protected void onPostExecute(MultiUserChat conn) {
							dbutils.insertGroup(value.toString(), conn.getRoom(), connection.getUser());
						}
					};
					asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			alert.show();
		}
	}

	public void deleteGroup(final int position) {
		new AlertDialog.Builder(NavigationActivity.this).setTitle("Delete Group").setMessage("Are you sure you want to delete this entry?")
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						pdialog.setMessage("Please wait..");
						pdialog.show();
						AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

							@Override
							protected String doInBackground(Void... params) {
								xmppUtils.deleteMUCGroup(connection, new MultiUserChat(connection, rosterGroups.get(position)[1]));
								return "";
							}

							@Override
							protected void onPostExecute(String conn) {
								dbutils.delete_query("contactgroup", Integer.parseInt(rosterGroups.get(position)[3]));
								rosterGroups.remove(position);
								contactgroups.remove(position);
								pdialog.cancel();
							}
						};
						asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	public void showNavMenu() {
		try {
			placeList = new Dialog(this);
			placeList.setCancelable(true);
			placeList.setContentView(R.layout.place_list);
			// PLACE LIST

			String menuItem[] = { "Navigation", "Traffic Jam", "Share & Connect", "Safety, Security, Legal", "Places", "POTW",
					"Favorites", "My Location", "Contacts", "Contact Groups",
					"Tracking", "Update", "Proifle" };
			String captions[] = { "Find directions to places", "Live traffic & Known traffic", "Report traffic, accidents..",
					"Keeping you safe and secure", "Car repair, fuel stations, hotels...", "Photo of the week", "My favorite places",
					"Share with friends and family", "My contacts", "My contact groups",
					"See your cars", "Get updates", "Edit my profile" };

			Drawable icons[] = { getResources().getDrawable(R.drawable.navigation), getResources().getDrawable(R.drawable.traffic_signals),
					getResources().getDrawable(R.drawable.btnshare), getResources().getDrawable(R.drawable.navlist),
					getResources().getDrawable(R.drawable.poihist), getResources().getDrawable(R.drawable.camera),
					getResources().getDrawable(R.drawable.fav), getResources().getDrawable(R.drawable.mylocation),
					getResources().getDrawable(R.drawable.contacts), getResources().getDrawable(R.drawable.group),
					getResources().getDrawable(R.drawable.poisearch), getResources().getDrawable(R.drawable.sync),
					getResources().getDrawable(R.drawable.settings_big) };

			placeList.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			InstructionArrayAdapter adpt = new InstructionArrayAdapter(this, menuItem, captions, icons);
			new AlertDialog.Builder(this).setAdapter(adpt, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0: // NAVIGATE
						showNavSearch();
						break;
					case 1: // TRAFFIC
						trafficOptions();
						break;
					case 2: // SHARE
						shareOptions();
						break;
					case 3: // SAFETY, SECURITY
						contentOptions();
						break;
					case 4: // POIS
						selectPOIList();
						break;
					case 5: // POTW
						potwOptions();
						break;
					case 6: // FAVORITES
						displayFavorite();
						break;
					case 7: // MY LOCATION
						utils.myLocation(connection);
						break;
					case 8: // Contact
						loadContacts();
						break;
					case 9: // Contact Groups
						loadContactGroups();
						showContactGroups();
						break;
					case 10: // Tracking
						tracking();
						break;
					case 11: // Upload
						uploadDataSilent(true);
						break;
					case 12: // My profile
						startActivity(new Intent(getApplicationContext(), EditPreferences.class));
						break;
					}
				}
			}).setPositiveButton("Okay", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			}).setTitle("RAMANI Options").setCancelable(true).show();
		} catch (Exception e1) {
			Log.e("ERROR", e1.getMessage());
		}
	}

	public void tracking() {
		startActivity(new Intent(this, TrackingActivity.class));
	}

	public void displayFavorite() {
		startActivity(new Intent(NavigationActivity.this, FavoriteActivity.class));
	}

	public void advancedTraffic() {
		startActivity(new Intent(NavigationActivity.this, TrafficActivity.class));
	}

	public void fetchPotw() {
		pdialog.setMessage("Loading Photo..");
		pdialog.show();
		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String res = null;
				try {
					res = utils.getPotw();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return res;
			}

			@Override
			protected void onPostExecute(String sgt) {
				processPotw(sgt);
			}
		};
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void processPotw(String info) {
		pdialog.cancel();
		try {
			String dt = "";
			String imgBase64 = "";
			if (info.length() > 0) {
				JSONObject notificationj = new JSONObject(info);
				dt = notificationj.getString("caption");
				imgBase64 = notificationj.getString("photo");
			}
			dt = "<b>" + dt + "</b>";
			displayPotw(dt, imgBase64);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void displayPotw(String dt, String imgBase64) {
		Dialog navSearch = new Dialog(this);
		navSearch.setContentView(R.layout.potw);
		navSearch.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		navSearch.setCancelable(true);
		navSearch.setTitle("PHOTO THE WEEK");
		// Details
		TextView details = (TextView) navSearch.findViewById(R.id.tv_details);
		details.setText(Html.fromHtml(dt));
		// PHOTO
		ImageView photo = (ImageView) navSearch.findViewById(R.id.iv_photo);
		if (imgBase64.length() > 0) {
			byte[] imageAsBytes = Base64.decode(imgBase64.getBytes(), Base64.DEFAULT);
			photo.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
		} else {
			photo.setImageDrawable(getResources().getDrawable(R.drawable.logo_high_res));
		}
		navSearch.show();
	}

}
