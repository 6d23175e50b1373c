/*
 * Lists a fixed set of media server hosts. When one is tapped, it saves the host under the server
 * host key that the more screen displays, restarts the notification engine's services, and returns
 * to the previous screen.
 */
package com.zalrebex.wizzy.screens.settings.callrates;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.adapter.ServersListAdapter;
import com.zalrebex.wizzy.model.NamedItem;
import com.zalrebex.wizzy.screens.BaseCallFragment;

import java.util.ArrayList;

public class ServerListFragment extends BaseCallFragment {
  private ListView serverList;

  public ServerListFragment() {
    setPendingNumber(TAG);
    // Reports itself to the base class under the about screen type.
    setCurrentScreen(ScreenType.ABOUT_T);
  }

  private NamedItem serverItem;
  private ServersListAdapter serverAdapter;
  private ArrayList<NamedItem> servers;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.server_list_fragment, container, false);
    serverList = (ListView) v.findViewById(R.id.server_list);
    serverAdapter = new ServersListAdapter(getActivity());
    serverList.setAdapter(serverAdapter);
    servers = new ArrayList<NamedItem>();
    // The hosts appear in array order, and the tapped position indexes the same list the adapter
    // was given.
    String server[] = new String[]{"192.168.0.135", "media-us1.example", "media-eu1.example", "203.0.113.1", "203.0.113.2",
            "203.0.113.3", "203.0.113.4", "203.0.113.5", "203.0.113.6", "203.0.113.7"};
    for (int i = 0; i < server.length; i++) {
      serverItem = new NamedItem();
      serverItem.setName(server[i]);
      servers.add(serverItem);
    }
    serverAdapter.update(servers);
    serverAdapter.notifyDataSetChanged();
    serverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The host is written before the stop and start calls, so any service that reads this key
        // when it starts sees the new value. Core services start before data services.
        getNavigator().putString("RTMP_HOST_v330.com.beint.zangi.core.c.b", servers.get(i).getName(), true);
        NotificationEngine.getInstance2().stop();
        NotificationEngine.getInstance2().startCoreServices();
        NotificationEngine.getInstance2().startDataServices();
        loadContacts().navigateBack();
      }
    });
    return v;
  }

  private static final String TAG = MoreFragment.class.getCanonicalName();

}
