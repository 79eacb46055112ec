/*
 * Shows the user's chosen dynamic challenges as a list of rows, each with a label and an image.
 * onCreate registers the activity on MyApplication, inflates the layout, sets up the image cache
 * and builds the drawer. Each onResume shows a progress spinner and starts an asynchronous fetch
 * through Controller. rebuildDynamicChallengesPage is the public entry point for the response: it
 * rebuilds the chosen section, hides the spinner and scrolls back to the top. The chosen list is
 * also copied into the shared State.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welsalia.fahrradwettbewerb.library.backend.DynamicChallenge;
import com.welsalia.fahrradwettbewerb.library.backend.DynamicChallengesResponse;
import com.welsalia.fahrradwettbewerb.library.util.ImageCache;
import com.welsalia.fahrradwettbewerb.library.util.Logger;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;

import java.net.MalformedURLException;
import java.net.URL;

public class DynamicChallengesActivity extends BaseFragmentActivity {

    private static final Logger logger = Logger.getLogger(DynamicChallengesActivity.class);

    private Controller controller;
    private LayoutInflater inflater;
    private ImageCache imageCache;
    private ProgressBar progressIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.i("creating activity");

        ((MyApplication)getApplication()).setDynamicChallengesActivity(this);

        // Bound to the application context, which the asynchronous challenges request is started
        // through.
        controller = new Controller(getApplication());

        inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dynamic_challenges, null);
        setBackground(view);

        setContentView(view);
        // init runs here, before any rebuild can ask the cache for an image.
        imageCache = new ImageCache(this);
        imageCache.init();

        // Must be looked up in onCreate, because onResume, which runs after it, makes it visible
        // right away.
        progressIcon = (ProgressBar)findViewById(R.id.dynamicChallengesUpdateProgressIcon);

        ImageView logoImageView = (ImageView)findViewById(R.id.logoImage);
        if (logoImageView!=null) {
            logoImageView.setBackgroundResource(((MyApplication)getApplication()).getLogoResourceId());
        }

        // create drawer menu
        State state = StateHolder.getState();
        createDrawerMenu(state);
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.i("resuming activity");
        // The data is fetched again on every resume, so coming back to this screen refreshes the
        // list.
        queryApi();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.i("destroying activity");

    }

    private void queryApi() {
        // In the code shown, only rebuildDynamicChallengesPage hides the spinner again, so it
        // stays visible until a response is handed to that method.
        progressIcon.setVisibility(View.VISIBLE);

        // start task to query dynamic challenges endpoint
        controller.getDynamicChallengesAsynchronously();
    }

    public void rebuildDynamicChallengesPage(DynamicChallengesResponse dynamicChallengesResponse) {
        // Only the chosen part of the response data is used for the page.
        rebuildChosenChallengesSection(dynamicChallengesResponse.getData().getAusgewaehlt());

        progressIcon.setVisibility(View.GONE);

        ((ScrollView)findViewById(R.id.dynamicChallengesScrollView)).smoothScrollTo(0, 0);
    }

    public void rebuildChosenChallengesSection(DynamicChallenge[] chosenDynamicChallenges) {
        logger.i("rebuilding chosen challenges section");
        State state = StateHolder.getState();
        // The list is stored in State before rendering, so State holds the latest chosen
        // challenges even when the list is empty.
        state.chosenDynamicChallenges = chosenDynamicChallenges;

        ViewGroup parent = (ViewGroup)findViewById(R.id.chosenChallengesListContainer);
        // Old rows are removed first, so repeated rebuilds on each resume do not stack duplicate
        // rows.
        parent.removeAllViews();
        {
            // TODO remove or make configurable for testing
            if ((state.username.equals("ATest1") || state.username.equals("ATest2")) && (state.chosenDynamicChallenges==null || state.chosenDynamicChallenges.length==0)) {
                // For the usernames ATest1 and ATest2, a null or empty list is replaced by a
                // single placeholder challenge with a label and an image URL. This placeholder is
                // also what is left in State.
                state.chosenDynamicChallenges = new DynamicChallenge[1];
                state.chosenDynamicChallenges[0] = new DynamicChallenge();
                state.chosenDynamicChallenges[0].setIcon("https://images.example/test/Patagonien.jpg");
                state.chosenDynamicChallenges[0].setBezeichnung("Testziel");
            }
        }
        if (state.chosenDynamicChallenges!=null) {
            for (DynamicChallenge dynamicChallenge : state.chosenDynamicChallenges) {
                View view = inflater.inflate(R.layout.chosen_dynamic_challenge, null);
                ((TextView) view.findViewById(R.id.chosenChallengeLabel)).setText(dynamicChallenge.getBezeichnung());
                ImageView imageView = (ImageView) view.findViewById(R.id.chosenChallengeImage);
                // A null or blank icon goes to the else branch instead of building a URL.
                if (dynamicChallenge.getIcon()!=null && dynamicChallenge.getIcon().trim().length()>0) {
                    try {
                        // The cache loads the image asynchronously or from storage into this row's
                        // view, sized to the width and height from the dimension resources. A
                        // malformed URL is only logged and leaves the image empty.
                        imageCache.getImageFromUrlOrStorageAndUpdateImageView(new URL(dynamicChallenge.getIcon()), "png", imageView, (int)getResources().getDimension(R.dimen.dynamicChallengeImageWidth), (int)getResources().getDimension(R.dimen.dynamicChallengeImageHeight));
                    } catch (MalformedURLException mue) {
                        logger.e("malformed URL? " + dynamicChallenge.getIcon(), mue);
                    }
                } else {
                    // Both the bitmap and the background resource are cleared, so nothing is shown
                    // from either source.
                    imageView.setImageBitmap(null);
                    imageView.setBackgroundResource(0); // removes any previously set icon from the view
                }
                parent.addView(view);
            }
        }

        // The headline and the container are shown only when at least one challenge exists,
        // whether from the response or from the placeholder.
        if (state.chosenDynamicChallenges!=null && state.chosenDynamicChallenges.length!=0)  {
            findViewById(R.id.chosenChallengesHeadline).setVisibility(View.VISIBLE);
            parent.setVisibility(View.VISIBLE);
        } else {
            // hide headline and container when there is nothing to show
            findViewById(R.id.chosenChallengesHeadline).setVisibility(View.GONE);
            parent.setVisibility(View.GONE);
        }
    }

}
