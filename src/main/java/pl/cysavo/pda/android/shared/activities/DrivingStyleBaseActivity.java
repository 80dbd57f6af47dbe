/*
 * Screen with a collapsing toolbar over a vertical RecyclerView whose adapter comes from the
 * subclass. initContent inflates the layout, applies the optional title and subtitle, wires the
 * back arrow to finish and sets a LinearLayoutManager. onReadyAfterLogin then creates the adapter
 * once and attaches it, so recyclerView must already be set by initContent.
 */
package pl.cysavo.pda.android.shared.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import pl.cysavo.pda.android.shared.R;
import pl.cysavo.pda.android.shared.view.ProgressLayout;

/**
 * StartupActivity with a collapsing toolbar and a RecyclerView
 */
public abstract class DrivingStyleBaseActivity extends StartupActivity {
    RecyclerView recyclerView;

    CollapsingToolbarLayout collapsingToolbar;
    protected RecyclerView.Adapter adapter;

    private ProgressLayout progressLayout;

    @Override
    protected void onReadyAfterLogin() {
        // The null check keeps a repeated login callback from replacing an existing adapter.
        if (adapter == null) {
            adapter = createAdapter();
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_driving_style);

        progressLayout = (ProgressLayout) findViewById(R.id.driving_style_main_layout);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.anim_toolbar);
        // A null title leaves the toolbar's default; the same title is also set on the collapsing
        // toolbar below.
        if (getToolbarTitle() != null) {
            toolbar.setTitle(getToolbarTitle());
        }

        if (getToolbarSubtitle() != null) {
            toolbar.setSubtitle(getToolbarSubtitle());
        }

        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final Activity activity = this;
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        if (getToolbarTitle() != null) {
            collapsingToolbar.setTitle(getToolbarTitle());
        }

        recyclerView = (RecyclerView) findViewById(R.id.scrollableview);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size.
        recyclerView.setHasFixedSize(true);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * @return Object of RecyclerView.Adapter which will be set to recycler view of this object
     */
    protected abstract RecyclerView.Adapter createAdapter();

    /**
     * @return Title of the toolbar and the collapsing toolbar, or null to leave it unset
     */
    protected String getToolbarTitle() {
        return null;
    }

    /**
     * @return Subtitle displayed under title
     */
    protected String getToolbarSubtitle() { return null; }

    /**
     * Returns the layout found in initContent, which is null before initContent runs.
     */
    @Override
    public ProgressLayout getProgressLayout() {
        return progressLayout;
    }
}
