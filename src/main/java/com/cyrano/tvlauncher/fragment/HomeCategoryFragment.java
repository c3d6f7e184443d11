/*
 * Builds one category page of the TV home screen inside a vertical scroll view: a recommend area,
 * up to six filter buttons and a list of topic sections, all created in code. Data comes from
 * CategoryDataCache when present, otherwise from a POST request whose success listener passes the
 * response to applyCategoryData and then stores it in the cache. A second request loads the
 * category wallpaper, which the host HomeActivity shows and hides. The recommend area and filters
 * are built at once. Topic rows and cards are added in timed batches, coordinated by
 * renderGeneration, pendingBatches and batchRenderActive; the batches pause while the fragment is
 * hidden and onHiddenChanged resumes them. D-pad focus is linked explicitly between the recommend
 * area, filters, topics, bottom buttons and the activity's category bar.
 */
package com.cyrano.tvlauncher.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyrano.tvlauncher.HomeActivity;
import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.application.MyVolley;
import com.cyrano.tvlauncher.domain.FilterButton;
import com.cyrano.tvlauncher.domain.HomeCategoryResponse;
import com.cyrano.tvlauncher.domain.HomeTopic;
import com.cyrano.tvlauncher.domain.RecommendInfo;
import com.cyrano.tvlauncher.domain.TopicVideo;
import com.cyrano.tvlauncher.domain.TypepicResponse;
import com.cyrano.tvlauncher.glide.TvGlideUtils;
import com.cyrano.tvlauncher.network.GsonRequest;
import com.cyrano.tvlauncher.ui.FocusFriendlyHorizontalScrollView;
import com.cyrano.tvlauncher.utils.AES;
import com.cyrano.tvlauncher.utils.CategoryDataCache;
import com.cyrano.tvlauncher.utils.CategoryPrefetcher;
import com.cyrano.tvlauncher.utils.FocusAnimationUtil;
import com.cyrano.tvlauncher.utils.GetTimeStamp;
import com.cyrano.tvlauncher.utils.HomeTheme;
import com.cyrano.tvlauncher.utils.Logger;
import com.cyrano.tvlauncher.utils.NavButtonManager;
import com.cyrano.tvlauncher.utils.SignUtils;
import com.cyrano.tvlauncher.utils.Rc4;
import com.cyrano.tvlauncher.utils.SharePreferenceDataUtil;
import com.cyrano.tvlauncher.utils.Utils;
import com.cyrano.tvlauncher.utils.PrefKeys;
import com.cyrano.tvlauncher.vod.SearchActivity;
import com.cyrano.tvlauncher.vod.VodDetailsActivity;
import com.cyrano.tvlauncher.vod.VodTypeActivity;
import com.cyrano.tvlauncher.vod.dao.VodDao;
import com.cyrano.tvlauncher.vod.db.Album;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Category page fragment: recommend area, filter buttons and topic sections.
 */
public class HomeCategoryFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = "HomeCategoryFragment";
	/**
	 * Bundle keys written by newInstance and read back in onCreate.
	 */
	protected static final String ARG_TYPE_EN = "type_en";
	protected static final String ARG_TYPE_NAME = "type_name";

	/**
	 * Root view, inflated once in onCreateView and handed back on later onCreateView calls;
	 * releaseResources sets it to null, so the next onCreateView inflates it again.
	 */
	private View view;
	private ScrollView svContent;
	private LinearLayout llContent;
	private FrameLayout flRecommendContainer;
	private LinearLayout llFilterContainer;
	private LinearLayout llTopicsContainer;
	private ImageView ivCategoryLoading;
	private View btnBackToTop;
	private View btnSearchMore;
	private String typeEn;
	private String typeName;
	private RequestQueue mQueue;
	/**
	 * Working copies of the last rendered response. applyCategoryData clears and refills them,
	 * renderRecommendArea may remove items from recommendList, and click handlers index into
	 * recommendList through the Integer tag on each card.
	 */
	private List<RecommendInfo> recommendList = new ArrayList<>();
	private List<FilterButton> filterButtonList = new ArrayList<>();
	private List<HomeTopic> topicList = new ArrayList<>();
	private SharedPreferences sp;
	private VodDao dao;
	/**
	 * Title of the grid of extra recommend items; when it is empty, renderFallbackGrid draws
	 * nothing.
	 */
	private String sortTitle = "";
	/**
	 * Right-most or only card of the first recommend row. isFocusInFirstRow uses its bottom edge
	 * as the end of that row; it stays null when the recommend area is empty.
	 */
	private View lastViewInFirstRow = null;
	// Whether data has been rendered once, prevents reloading on visibility changes
	private boolean dataLoaded = false;
	// Guards against sending duplicate requests
	private boolean isLoading = false;
	// Set when batched rendering was interrupted because the fragment got hidden
	private boolean renderSuspended = false;
	/**
	 * Incremented at the start of every renderTopics call, and before a new response refills the
	 * lists. Each delayed batch captures the value
	 * when it is posted and drops itself if the value has changed since. Without this, batches
	 * from an earlier render would keep appending rows to views that have already been removed or
	 * replaced.
	 */
	private int renderGeneration = 0;
	/**
	 * True from the moment a topic render starts until the last of its batched lists and grids
	 * runs out of work. On show, onHiddenChanged reads it to decide whether to re-render the
	 * topics or keep the finished page as it is.
	 */
	private boolean batchRenderActive = false;
	// Batched lists and grids of the current render that still have rows or cards to add
	private int pendingBatches = 0;
	/**
	 * buildDataHash of the response last rendered; it is compared with a new response only while
	 * dataLoaded is true.
	 */
	private int lastRenderedDataHash = 0;
	/**
	 * One drawable shared as the title background of every focused card, built in findViewById
	 * with only the two bottom corners rounded.
	 */
	private GradientDrawable focusTitleBg;
	private String lastTypePic; // last wallpaper URL, reapplied when the fragment is shown again

	/**
	 * Next candidate for generateViewId; it is static, so ids keep counting across every instance
	 * of this fragment.
	 */
	private static int sNextViewId = 1;

	/**
	 * Creates the fragment with its category code and display name in the arguments bundle, which
	 * the framework restores when it recreates the fragment.
	 */
	public static HomeCategoryFragment newInstance(String typeEn, String typeName) {
		HomeCategoryFragment fragment = new HomeCategoryFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TYPE_EN, typeEn);
		args.putString(ARG_TYPE_NAME, typeName);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Copies the arguments into fields, using empty strings for missing keys; typeEn and typeName
	 * stay null when no arguments were set. Also opens the private preferences file that
	 * openVodDetail reads, which requires an attached activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			typeEn = getArguments().getString(ARG_TYPE_EN, "");
			typeName = getArguments().getString(ARG_TYPE_NAME, "");
		}
		sp = getActivity().getSharedPreferences("cyrano", getActivity().MODE_PRIVATE);
	}

	/**
	 * Returns null when there is no container, so no UI is created in that case. The first call
	 * inflates the layout, finds the views and sets up the queue and DAO. Later calls reuse the
	 * same view, removing it from its previous parent first because a view can have only one
	 * parent. Loading data starts in onResume or onHiddenChanged, not here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.d(TAG, "onCreateView() typeEn=" + typeEn);
		if (container == null) {
			return null;
		}

		if (view == null) {
			view = inflater.inflate(R.layout.fragment_home_category, container, false);
			init();
			initData();
		} else {
			// reuse the existing view, detach it from its old parent first
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}

		return view;
	}

	/**
	 * The order matters: findViewById fills the fields that setListener reads.
	 */
	private void init() {
		loadViewLayout();
		findViewById();
		setListener();
	}

	@Override
	protected void loadViewLayout() {

	}

	/**
	 * Looks up the fixed parts of the layout and applies the horizontal page padding from
	 * getContentPaddingHorizontal, which a subclass can override.
	 */
	@Override
	protected void findViewById() {
		svContent = view.findViewById(R.id.sv_content);
		llContent = view.findViewById(R.id.ll_content);
		flRecommendContainer = view.findViewById(R.id.fl_recommend_container);
		llFilterContainer = view.findViewById(R.id.ll_filter_container);
		llTopicsContainer = view.findViewById(R.id.ll_topics_container);
		ivCategoryLoading = view.findViewById(R.id.iv_category_loading);
		btnBackToTop = view.findViewById(R.id.btn_back_to_top);
		btnSearchMore = view.findViewById(R.id.btn_search_more);

		// shared background for focused card titles (bottom corners rounded)
		focusTitleBg = new GradientDrawable();
		focusTitleBg.setColor(0xFFE8E8E8);
		final float titleBgRadius = getResources().getDimension(R.dimen.sm_6);
		// The eight values are x/y radius pairs for top-left, top-right, bottom-right and
		// bottom-left, so only the bottom two corners get titleBgRadius.
		focusTitleBg.setCornerRadii(new float[] { 0, 0, 0, 0, titleBgRadius, titleBgRadius, titleBgRadius,
				titleBgRadius });

		final int paddingHorizontal = getContentPaddingHorizontal();
		final int paddingTop = getResources().getDimensionPixelSize(R.dimen.sm_4);
		final int paddingBottom = getResources().getDimensionPixelSize(R.dimen.sm_32);
		llContent.setPadding(paddingHorizontal, paddingTop, paddingHorizontal, paddingBottom);
	}

	/**
	 * Both bottom buttons scale to 1.05 on focus and scroll themselves into view; the null checks
	 * allow layouts that leave either button out.
	 */
	@Override
	protected void setListener() {
		// back to top button with focus animation
		if (btnBackToTop != null) {
			btnBackToTop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					backToTop();
				}
			});
			btnBackToTop.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						com.cyrano.tvlauncher.utils.FocusAnimationUtil.scaleToFocus(v, 1.05f, true);
						scrollToFocusVisible(v);
					} else {
						com.cyrano.tvlauncher.utils.FocusAnimationUtil.scaleToNormal(v, true);
					}
				}
			});
		}

		// search button with focus animation
		if (btnSearchMore != null) {
			btnSearchMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// open the search page
					Intent intent = new Intent(context, SearchActivity.class);
					startActivity(intent);
				}
			});
			btnSearchMore.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						com.cyrano.tvlauncher.utils.FocusAnimationUtil.scaleToFocus(v, 1.05f, true);
						scrollToFocusVisible(v);
					} else {
						com.cyrano.tvlauncher.utils.FocusAnimationUtil.scaleToNormal(v, true);
					}
				}
			});
		}
	}

	/**
	 * Gets the shared Volley queue and creates the DAO once; createFallbackCardItem creates the
	 * DAO later if getActivity returned null here.
	 */
	private void initData() {
		mQueue = MyVolley.getRequestQueue();
		if (dao == null && getActivity() != null) {
			dao = new VodDao(getActivity());
		}
	}

	/**
	 * Starts the first load only when the fragment is visible, attached and nothing has been
	 * rendered yet. A hidden fragment waits for onHiddenChanged(false) instead, and dataLoaded
	 * prevents a reload on every resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!isHidden() && !dataLoaded && isAdded()) {
			if (mQueue == null) {
				mQueue = MyVolley.getRequestQueue();
			}
			if (mQueue != null) {
				Logger.d(TAG, "onResume() \u6570\u636e\u672a\u52a0\u8f7d\uff0c\u53d1\u8d77\u8bf7\u6c42");
				requestCategoryData();
			}
		}
	}

	/**
	 * Cancels every request tagged with this fragment, the wallpaper request included. isLoading
	 * is reset because Volley does not deliver cancelled requests to their listeners; a flag left
	 * true would block both requestCategoryData and the silent refresh.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (mQueue != null) {
			mQueue.cancelAll(this);
		}
		isLoading = false;
	}

	/**
	 * On show: load data if missing, refresh stale cache silently, reapply the wallpaper and resume
	 * interrupted rendering. On hide: cancel pending requests and suspend rendering.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		Logger.d(TAG, "onHiddenChanged() hidden=" + hidden + ", dataLoaded=" + dataLoaded);
		if (!hidden && isAdded()) {
			if (mQueue == null) {
				mQueue = MyVolley.getRequestQueue();
			}

			// A failed or cancelled first load leaves dataLoaded false, so every later show tries
			// again.
			if (!dataLoaded && mQueue != null) {
				Logger.d(TAG,
						"Fragment\u91cd\u65b0\u663e\u793a\uff0c\u6570\u636e\u672a\u52a0\u8f7d\uff0c\u53d1\u8d77\u8bf7\u6c42");
				requestCategoryData();
			} else if (dataLoaded && CategoryDataCache.isStale(typeEn)) {
				Logger.d(TAG,
						"Fragment\u91cd\u65b0\u663e\u793a\uff0c\u7f13\u5b58\u6570\u636e\u9648\u65e7\uff0c\u540e\u53f0\u9759\u9ed8\u5237\u65b0");
				refreshCategoryDataSilently();
			}

			// The wallpaper is hidden on the activity whenever this fragment hides, so it is
			// reapplied here from the URL kept in lastTypePic.
			if (lastTypePic != null && lastTypePic.length() > 0) {
				applyCategoryWallpaper(lastTypePic);
			}

			if (renderSuspended) {
				renderSuspended = false;
				if (llTopicsContainer != null) {
					// The topics are rendered again when batches were still pending (a suspended
					// batch never lowers pendingBatches, so batchRenderActive stays true) or when
					// the container is empty. A finished page is left untouched, so its cards and
					// scroll position are kept.
					if (batchRenderActive || llTopicsContainer.getChildCount() == 0) {
						Logger.d(TAG,
								"Fragment\u5207\u56de\uff0c\u6e32\u67d3\u672a\u5b8c\u6210\uff0c\u6062\u590d\u8865\u6e32\u67d3");
						// Posted so the render runs after the show is laid out; the hidden check
						// inside the runnable covers a hide that happens before the post runs.
						llTopicsContainer.post(new Runnable() {
							@Override
							public void run() {
								if (isAdded() && llTopicsContainer != null) {
									if (isHidden()) {
										renderSuspended = true;
										return;
									}
									// Set before rendering starts so that an interrupted batch
									// leaves the flag true. It is only cleared when the last
									// pending batch finishes with no rows or items left.
									batchRenderActive = true;
									renderTopics();
									renderFallbackGrid();
									if (!isHidden()) {
										setupBottomButtonFocusNavigation();
										setupFocusFilterToTopics();
										restoreFocusIfLost();
									}
								}
							}
						});
					} else {
						Logger.d(TAG,
								"Fragment\u5207\u56de\uff0c\u6e32\u67d3\u5b8c\u597d\u8df3\u8fc7\u91cd\u653e\uff0c\u9875\u9762\u539f\u6837\u79d2\u663e");
						restoreFocusIfLost();
					}
				}
			}
		} else if (hidden) {
			if (mQueue != null) {
				mQueue.cancelAll(this);
			}
			isLoading = false;
			renderSuspended = true;
			hideCategoryWallpaper();
		}
	}

	/**
	 * Loads the category data: renders from the in-memory cache when possible (refreshing it in the
	 * background when stale), otherwise shows the loading indicator and sends a request.
	 */
	private void requestCategoryData() {
		// A cache hit renders at once and marks the data loaded. A stale entry only starts a
		// background request, so the cached page stays on screen in the meantime.
		HomeCategoryResponse cached = CategoryDataCache.get(typeEn);
		if (cached != null) {
			Logger.d(TAG, "\u5206\u7c7b\u6570\u636e\u7f13\u5b58\u547d\u4e2d\uff0c\u79d2\u6e32\u67d3: " + typeEn);
			applyCategoryData(cached);
			dataLoaded = true;
			if (CategoryDataCache.isStale(typeEn)) {
				Logger.d(TAG, "\u7f13\u5b58\u6570\u636e\u9648\u65e7\uff0c\u540e\u53f0\u9759\u9ed8\u5237\u65b0: " + typeEn);
				refreshCategoryDataSilently();
			}
			return;
		}

		// The cache check comes first, so a cache hit can render even while a request is still in
		// flight.
		if (isLoading) {
			Logger.d(TAG, "\u6b63\u5728\u52a0\u8f7d\u4e2d\uff0c\u8df3\u8fc7\u91cd\u590d\u8bf7\u6c42");
			return;
		}

		if (mQueue != null) {
			// Drops any other request tagged with this fragment, such as a pending wallpaper
			// request, before the new one is sent.
			mQueue.cancelAll(this);
		}

		isLoading = true;
		// The loading indicator replaces the content until one of the listeners calls
		// hideCategoryLoading.
		showCategoryLoading();
		mQueue.add(createCategoryRequest());
	}

	/**
	 * Hash of the parts of a response that affect rendering, used to skip identical re-renders.
	 */
	private int buildDataHash(HomeCategoryResponse response) {
		// A null response hashes to 0, the same as the starting value of lastRenderedDataHash.
		if (response == null) {
			return 0;
		}
		// Recommend items add only their ids, topics add their names plus each video's title and
		// link, and filter buttons add only their count. A response that differs only in other
		// fields, such as pictures, scores or filter names, therefore gets the same hash and is
		// not rendered again. Null lists add nothing between the separators.
		StringBuilder sb = new StringBuilder(256);
		sb.append(response.getSortTitle()).append('|');
		if (response.getData() != null) {
			sb.append(response.getData().size()).append(':');
			for (int i = 0; i < response.getData().size(); i++) {
				RecommendInfo item = response.getData().get(i);
				if (item != null) {
					sb.append(item.getId()).append(',');
				}
			}
		}
		sb.append('|');
		if (response.getTopics() != null) {
			sb.append(response.getTopics().size());
			for (HomeTopic topic : response.getTopics()) {
				if (topic != null) {
					sb.append(',').append(topic.getTopicName()).append(':');
					if (topic.getVideos() != null) {
						for (TopicVideo video : topic.getVideos()) {
							if (video != null) {
								sb.append(video.getTitle()).append(video.getNextlink()).append(';');
							}
						}
					}
				}
			}
		}
		sb.append('|');
		if (response.getFilterButtons() != null) {
			sb.append(response.getFilterButtons().size());
		}
		return sb.toString().hashCode();
	}

	/**
	 * Fills the lists from a response and renders in two phases: the recommend area and filters
	 * right away, then the topics and the sort-title grid from a runnable posted to the topics
	 * container, so they start after the current frame. A response that hashes the same as the
	 * last rendered one only hides the loading indicator. dataLoaded and lastRenderedDataHash are
	 * set at the end, even if the posted topic render is later suspended.
	 */
	private void applyCategoryData(HomeCategoryResponse response) {
		if (!isAdded()) {
			Logger.w(TAG, "Fragment\u5df2\u8131\u79bbActivity\uff0c\u8df3\u8fc7\u6e32\u67d3");
			return;
		}

		// skip re-rendering when the content did not change, avoids flicker
		int newHash = buildDataHash(response);
		if (dataLoaded && newHash == lastRenderedDataHash) {
			Logger.d(TAG,
					"\u6570\u636e\u5185\u5bb9\u672a\u53d8\u5316\uff0c\u8df3\u8fc7\u91cd\u6e32\u67d3\u907f\u514d\u95ea\u70c1: "
							+ typeEn);
			hideCategoryLoading();
			return;
		}

		if (recommendList == null) {
			recommendList = new ArrayList<>();
		}
		if (filterButtonList == null) {
			filterButtonList = new ArrayList<>();
		}
		if (topicList == null) {
			topicList = new ArrayList<>();
		}

		// Batches still posted from the previous render read these lists, so they are stopped
		// before the lists change.
		renderGeneration++;
		recommendList.clear();
		filterButtonList.clear();
		topicList.clear();
		sortTitle = "";

		if (response.getData() != null) {
			recommendList.addAll(response.getData());
		}
		if (response.getFilterButtons() != null) {
			filterButtonList.addAll(response.getFilterButtons());
		}
		if (response.getSortTitle() != null) {
			sortTitle = response.getSortTitle();
		}
		if (response.getTopics() != null) {
			topicList.addAll(response.getTopics());
		}

		// The wallpaper request is made on every real render; when a prefetched URL exists, it is
		// applied without a network call.
		requestCategoryWallpaper();

		renderRecommendArea();
		renderFilterButtons();
		// Focus links from the recommend area to the filters are set here because both exist now;
		// the links into the topics wait for the posted render.
		setupFocusRecommendToFilter();
		hideCategoryLoading();
		// Gives focus to the first card if nothing on screen holds focus yet, for example on the
		// first show.
		restoreFocusIfLost();

		// topics are rendered after the first frame, in batches
		if (llTopicsContainer != null) {
			llTopicsContainer.post(new Runnable() {
				@Override
				public void run() {
					if (!isAdded() || llTopicsContainer == null) {
						return;
					}
					// When the fragment is hidden by the time the post runs, nothing is drawn.
					// renderSuspended lets onHiddenChanged decide on the next show whether to run
					// the topic render.
					if (isHidden()) {
						renderSuspended = true;
						Logger.d(TAG,
								"\u6e32\u67d3\u4efb\u52a1\u6267\u884c\u65f6Fragment\u5df2\u5207\u8d70\uff0c\u6302\u8d77\u4e13\u9898\u6e32\u67d3\u5f85\u6062\u590d");
						return;
					}
					// Marks the render active before it starts. Each batched list or grid lowers
					// pendingBatches after its last batch, and the flag clears once none remain.
					batchRenderActive = true;
					renderTopics();
					renderFallbackGrid();
					if (!isHidden()) {
						// These calls link focus using only the rows that exist after the first
						// batch of each section.
						setupBottomButtonFocusNavigation();
						setupFocusFilterToTopics();
						restoreFocusIfLost();
					}
				}
			});
		}
		dataLoaded = true;
		lastRenderedDataHash = newHash;
	}

	/**
	 * Picks the recommend layout from the item count after filtering. In fallback style (the first
	 * item's isFallback is "1"), up to two large info cards are shown. Otherwise one item fills a
	 * tall row, two items split a row, and three or more go to renderRecommendGrid, capped at six.
	 */
	private void renderRecommendArea() {
		flRecommendContainer.removeAllViews();
		lastViewInFirstRow = null;

		// keep only items whose isFallback flag matches the first item
		int recommendCount = recommendList.size();
		if (recommendCount > 1) {
			RecommendInfo first = recommendList.get(0);
			boolean firstIsFallback = first != null && "1".equals(first.getIsFallback());
			// Walks backwards so that removing an item does not shift the indices still to visit.
			// Example: flags [1, 0, 1] plus a null item keep items 0 and 2, leaving recommendCount
			// at 2. The list itself is changed, so later index-based clicks and renderFallbackGrid
			// see the filtered list.
			for (int i = recommendList.size() - 1; i >= 1; i--) {
				RecommendInfo item = recommendList.get(i);
				if (item == null || firstIsFallback != ("1".equals(item.getIsFallback()))) {
					recommendList.remove(i);
				}
			}
			recommendCount = recommendList.size();
		}

		// Empty data hides the whole area; lastViewInFirstRow stays null, so isFocusInFirstRow
		// returns false.
		if (recommendCount <= 0) {
			flRecommendContainer.setVisibility(View.GONE);
			return;
		}
		flRecommendContainer.setVisibility(View.VISIBLE);

		RecommendInfo firstItem = recommendList.get(0);
		boolean isFallbackStyle = firstItem != null && "1".equals(firstItem.getIsFallback());

		if (isFallbackStyle) {
			renderFallbackVerticalGrid(recommendCount);
		} else {
			if (recommendCount == 1) {
				renderRecommendSingle();
			} else if (recommendCount == 2) {
				renderRecommendDouble();
			} else {
				renderRecommendGrid(Math.min(recommendCount, 6));
			}
		}
	}

	/**
	 * One full-width card, sm_300 high, with sm_8 margins above and below; it also serves as the
	 * first-row marker.
	 */
	private void renderRecommendSingle() {
		FrameLayout itemView = createRecommendItem(recommendList.get(0), 0);
		int margin = getResources().getDimensionPixelSize(R.dimen.sm_8);
		FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				getResources().getDimensionPixelSize(R.dimen.sm_300));
		fp.topMargin = margin;
		fp.bottomMargin = margin;
		itemView.setLayoutParams(fp);

		flRecommendContainer.addView(itemView);
		lastViewInFirstRow = itemView;
	}

	/**
	 * Two equal-weight cards, each taking half of the sm_16 margin, so the gap between them is one
	 * full margin. Children are not clipped, so the focus scale can grow past the row. The right
	 * card becomes the first-row marker.
	 */
	private void renderRecommendDouble() {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		int rowHeight = getResources().getDimensionPixelSize(R.dimen.sm_240);
		row.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, rowHeight));
		row.setClipChildren(false);
		row.setClipToPadding(false);

		int margin = getResources().getDimensionPixelSize(R.dimen.sm_16);
		for (int i = 0; i < 2; i++) {
			FrameLayout cell = createRecommendItem(recommendList.get(i), i);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,
					1);
			if (i == 0)
				lp.rightMargin = margin / 2;
			else
				lp.leftMargin = margin / 2;
			cell.setLayoutParams(lp);
			row.addView(cell);
		}
		flRecommendContainer.addView(row);
		lastViewInFirstRow = row.getChildAt(row.getChildCount() - 1);
	}

	/**
	 * Lays out itemCount items (3 to 6, as passed by renderRecommendArea) as two large cards above
	 * a row of four small slots. Example: with 5 items, the second row holds items 2, 3 and 4
	 * followed by one empty View, so all four slots keep equal width.
	 */
	private void renderRecommendGrid(int itemCount) {
		LinearLayout vertical = new LinearLayout(context);
		vertical.setOrientation(LinearLayout.VERTICAL);
		vertical.setLayoutParams(
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		vertical.setClipChildren(false);
		vertical.setClipToPadding(false);

		int margin = getResources().getDimensionPixelSize(R.dimen.sm_16);
		int row1Height = getResources().getDimensionPixelSize(R.dimen.sm_240);
		int row2Height = getResources().getDimensionPixelSize(R.dimen.sm_140);

		// first row: two large cards
		LinearLayout row1 = new LinearLayout(context);
		row1.setOrientation(LinearLayout.HORIZONTAL);
		row1.setLayoutParams(
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, row1Height));
		row1.setClipChildren(false);
		row1.setClipToPadding(false);
		for (int i = 0; i < 2; i++) {
			FrameLayout cell = createRecommendItem(recommendList.get(i), i);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,
					1);
			if (i == 0)
				lp.rightMargin = margin / 2;
			else
				lp.leftMargin = margin / 2;
			cell.setLayoutParams(lp);
			row1.addView(cell);
		}
		vertical.addView(row1);
		lastViewInFirstRow = row1.getChildAt(row1.getChildCount() - 1);

		// second row: up to four smaller cards, padded with empty cells
		int remainingCount = itemCount - 2;
		if (remainingCount > 0) {
			LinearLayout row2 = new LinearLayout(context);
			row2.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams row2Lp = new LinearLayout.LayoutParams(-1, row2Height);
			row2Lp.topMargin = margin;
			row2.setLayoutParams(row2Lp);
			row2.setClipChildren(false);
			row2.setClipToPadding(false);
			int row2Count = Math.min(remainingCount, 4);

			for (int i = 0; i < 4; i++) {
				if (i < row2Count) {
					FrameLayout cell = createRecommendItem(recommendList.get(i + 2), i + 2);
					LinearLayout.LayoutParams cellLp = new LinearLayout.LayoutParams(0,
							LinearLayout.LayoutParams.MATCH_PARENT, 1);
					// Outer slots get a half margin only toward their neighbour and inner slots
					// get one on both sides, so every gap equals one full margin.
					if (i == 0)
						cellLp.rightMargin = margin / 2;
					else if (i == 3)
						cellLp.leftMargin = margin / 2;
					else
						cellLp.leftMargin = cellLp.rightMargin = margin / 2;
					cell.setLayoutParams(cellLp);
					row2.addView(cell);
				} else {
					View emptyView = new View(context);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
							LinearLayout.LayoutParams.MATCH_PARENT, 1);
					if (i == 0)
						lp.rightMargin = margin / 2;
					else if (i == 3)
						lp.leftMargin = margin / 2;
					else
						lp.leftMargin = lp.rightMargin = margin / 2;
					emptyView.setLayoutParams(lp);
					row2.addView(emptyView);
				}
			}
			vertical.addView(row2);
		}

		flRecommendContainer.addView(vertical);
	}

	/**
	 * Shows at most the first two fallback items side by side. With a single item, a blank View
	 * fills the second half so the card keeps half the width.
	 */
	private void renderFallbackVerticalGrid(int itemCount) {
		int maxDisplay = 2;
		int displayCount = Math.min(itemCount, maxDisplay);
		int margin = getResources().getDimensionPixelSize(R.dimen.sm_18);
		int rowHeight = getResources().getDimensionPixelSize(R.dimen.sm_180);

		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setLayoutParams(
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, rowHeight));
		row.setClipChildren(false);
		row.setClipToPadding(false);

		for (int i = 0; i < maxDisplay; i++) {
			View childView;
			if (i < displayCount) {
				childView = createFallbackCardItem(recommendList.get(i), i);
			} else {
				// placeholder keeps the remaining cell width
				childView = new View(context);
			}
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,
					1);
			if (i == 0)
				lp.rightMargin = margin;
			childView.setLayoutParams(lp);
			row.addView(childView);
			// The first-row marker is index 1 when two cards are shown and index 0 when only one
			// is.
			if (i < displayCount && (i == 1 || displayCount == 1)) {
				lastViewInFirstRow = childView;
			}
		}
		flRecommendContainer.addView(row);
	}

	/**
	 * Inflates a detail-style card with a poster, text fields, a play button and a favourite
	 * toggle. Items reaching this method are non-null, because renderRecommendArea chooses
	 * fallback style only for a non-null first item and removes null items after it.
	 */
	private View createFallbackCardItem(RecommendInfo item, int index) {
		View fallbackView = LayoutInflater.from(context).inflate(getFallbackCardLayout(), null, false);
		ImageView ivPoster = fallbackView.findViewById(R.id.iv_poster);
		TextView tvPosterTitle = fallbackView.findViewById(R.id.tv_title);
		TextView tvSubtitle = fallbackView.findViewById(R.id.tv_subtitle);
		TextView tvState = fallbackView.findViewById(R.id.tv_state);
		TextView tvYear = fallbackView.findViewById(R.id.tv_year);
		TextView tvType = fallbackView.findViewById(R.id.tv_type);
		TextView tvIntro = fallbackView.findViewById(R.id.tv_intro);
		TextView tvScore = fallbackView.findViewById(R.id.tv_score);
		TextView tvScoreDivider = fallbackView.findViewById(R.id.tv_score_divider);
		TextView tvHits = fallbackView.findViewById(R.id.tv_hits);
		ImageView ivHitsIcon = fallbackView.findViewById(R.id.iv_hits_icon);
		View btnPlay = fallbackView.findViewById(R.id.btn_play);
		View btnCollect = fallbackView.findViewById(R.id.btn_collect);
		ImageView ivCollectIcon = fallbackView.findViewById(R.id.iv_collect_icon);
		TextView tvCollectText = fallbackView.findViewById(R.id.tv_collect_text);

		// title
		String title = item.getTjinfo() != null ? item.getTjinfo() : "";
		tvPosterTitle.setText(title);

		// subtitle: type and year
		if (tvSubtitle != null) {
			String typeName = item.getTypeName();
			// The type label prefers typeName and falls back to tjtype; tvType below repeats the
			// same choice.
			String type = typeName != null && !typeName.isEmpty() ? typeName : item.getTjtype();
			String subtitle = buildSubtitle(type, item.getYear());
			tvSubtitle.setText(subtitle);
			tvSubtitle.setVisibility(subtitle.isEmpty() ? View.GONE : View.VISIBLE);
		}

		tvState.setText(item.getState() != null ? item.getState() : "");

		tvYear.setText(item.getYear() != null ? item.getYear() : "");

		String typeName = item.getTypeName();
		String typeText = (typeName != null && !typeName.isEmpty()) ? typeName : item.getTjtype();
		tvType.setText(typeText != null ? typeText : "");

		// intro, falls back to the short intro when content is empty
		String intro = item.getContent();
		if (intro == null || intro.isEmpty())
			intro = item.getIntro();
		tvIntro.setText(intro != null ? intro : "");

		// score is shown only when it parses to a positive number
		String score = item.getScore();
		// Example: "7.84" is shown as 7.8 followed by a unit suffix, while "0", "abc" or a blank
		// string hide the score view.
		boolean hasScore = false;
		if (score != null && !score.isEmpty()) {
			try {
				double scoreVal = Double.parseDouble(score.trim());
				if (scoreVal > 0) {
					tvScore.setText(String.format("%.1f\u5206", scoreVal));
					hasScore = true;
				}
			} catch (NumberFormatException e) {
				hasScore = false;
			}
		}
		tvScore.setVisibility(hasScore ? View.VISIBLE : View.GONE);

		// hits, abbreviated in units of ten thousand
		int hitsValue = item.getHits();
		// Example: 123456 hits become 12.3 followed by a ten-thousand unit, 9999 is shown as is,
		// and 0 or less hides both the number and its icon.
		boolean hasHits = hitsValue > 0;
		if (hasHits) {
			if (hitsValue >= 10000) {
				tvHits.setText(String.format("%.1f\u4e07", hitsValue / 10000.0));
			} else {
				tvHits.setText(String.valueOf(hitsValue));
			}
		}
		tvHits.setVisibility(hasHits ? View.VISIBLE : View.GONE);
		ivHitsIcon.setVisibility(hasHits ? View.VISIBLE : View.GONE);
		// divider only between score and hits
		tvScoreDivider.setVisibility((hasScore && hasHits) ? View.VISIBLE : View.GONE);

		TvGlideUtils.loadHomeRecommend(context, item.getTjpicur(), ivPoster);

		if (dao == null && getActivity() != null) {
			dao = new VodDao(getActivity());
		}
		// The favourite state is read once when the card is built; afterwards the toggle below
		// updates the icon and text itself.
		final String albumIdForState = item.getTjid();
		if (dao != null && albumIdForState != null && !albumIdForState.isEmpty()
				&& dao.queryZJById(albumIdForState, 0)) {
			ivCollectIcon.setImageResource(R.drawable.vod_brief_btn_collect_yes_focus);
			tvCollectText.setText(R.string.collected);
		} else {
			ivCollectIcon.setImageResource(R.drawable.vod_brief_btn_collect_no_normal);
			tvCollectText.setText(R.string.favorite);
		}

		btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click on an unfocused button only focuses it; the action runs only on a click
				// while the button has focus.
				if (v.hasFocus()) {
					openVodDetail(item.getTjurl(), item.getState(), item.getTjtype());
				} else {
					v.requestFocus();
				}
			}
		});

		btnCollect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!v.hasFocus()) {
					v.requestFocus();
					return;
				}
				if (dao == null) {
					return;
				}
				String albumId = item.getTjid();
				if (albumId == null || albumId.isEmpty()) {
					return;
				}
				// Toggles the favourite: an existing entry (queried with type id 0) is deleted;
				// otherwise an Album with type id 0 is built from the item's fields and added.
				if (dao.queryZJById(albumId, 0)) {
					dao.deleteByWhere(albumId, item.getTjtype(), 0);
					ivCollectIcon.setImageResource(R.drawable.vod_brief_btn_collect_no_normal);
					tvCollectText.setText(R.string.favorite);
					Toast.makeText(context, R.string.Cancel_collection_successful, Toast.LENGTH_SHORT).show();
				} else {
					Album album = new Album();
					album.setAlbumId(albumId);
					album.setAlbumType(item.getTjtype());
					album.setTypeId(0);
					album.setAlbumState(item.getState());
					album.setNextLink(item.getTjurl());
					album.setAlbumPic(item.getTjpicur());
					album.setAlbumTitle(item.getTjinfo());
					dao.addAlbums(album);
					ivCollectIcon.setImageResource(R.drawable.vod_brief_btn_collect_yes_focus);
					tvCollectText.setText(R.string.collected);
					Toast.makeText(context, R.string.Collection_successful, Toast.LENGTH_SHORT).show();
				}
			}
		});

		setupFallbackButtonFocus(btnPlay, fallbackView);
		setupFallbackButtonFocus(btnCollect, fallbackView);

		// These are the same type tags that filter buttons carry; onClick reads them only from
		// FrameLayout views without an Integer or TopicVideo tag.
		fallbackView.setTag(R.id.tag_type_en, typeEn);
		fallbackView.setTag(R.id.tag_type_name, this.typeName);
		return fallbackView;
	}

	/**
	 * Shows at most the first six filter buttons with equal weight in one row; the last button
	 * gets no right margin, so the row ends flush. A missing type code falls back to this
	 * fragment's typeEn, and the row is hidden when no button was added.
	 */
	private void renderFilterButtons() {
		llFilterContainer.removeAllViews();

		int filterCount = Math.min(filterButtonList.size(), 6);
		int margin = getResources().getDimensionPixelSize(R.dimen.sm_12);

		for (int i = 0; i < filterCount; i++) {
			FilterButton filterBtn = filterButtonList.get(i);
			String name = filterBtn.getName() != null ? filterBtn.getName() : "";
			String typeEnValue = filterBtn.getTypeEn() != null ? filterBtn.getTypeEn() : typeEn;
			String filterClass = filterBtn.getFilterClass() != null ? filterBtn.getFilterClass() : "";

			View btnView = createFilterButton(name, typeEnValue, filterClass);
			int filterButtonHeight = getResources().getDimensionPixelSize(R.dimen.sm_48);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, filterButtonHeight, 1);
			if (i < filterCount - 1) {
				lp.rightMargin = margin;
			}
			btnView.setLayoutParams(lp);
			llFilterContainer.addView(btnView);
		}

		llFilterContainer.setVisibility(llFilterContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * The three tags are what onClick reads to open the type list page; the fragment itself is the
	 * click listener.
	 */
	private View createFilterButton(String name, String typeEnValue, String filterClass) {
		View btnView = LayoutInflater.from(context).inflate(getFilterItemLayout(), null);
		TextView tvName = btnView.findViewById(R.id.tv_filter_name);
		tvName.setText(name);

		btnView.setTag(R.id.tag_type_en, typeEnValue);
		btnView.setTag(R.id.tag_type_name, name);
		btnView.setTag(R.id.tag_filter_class, filterClass);
		btnView.setOnClickListener(this);

		applyCardFocusAnimation(btnView, 1.05f);

		return btnView;
	}

	/**
	 * Renders the sort-title grid of the remaining recommend items (after the first two) at the top
	 * of the topics container.
	 */
	private void renderFallbackGrid() {
		if (sortTitle == null || sortTitle.isEmpty()) {
			return;
		}
		int totalCount = recommendList.size();
		if (totalCount <= 2) {
			return;
		}
		// Example: 16 recommend items give gridCount 14 and totalRows (14 + 5) / 6 = 3.
		int gridCount = totalCount - 2;
		int columns = 6;
		int totalRows = (gridCount + columns - 1) / columns;
		int itemSpacing = getResources().getDimensionPixelSize(R.dimen.sm_18);
		int rowHeight = getResources().getDimensionPixelSize(R.dimen.sm_240);

		LinearLayout section = new LinearLayout(context);
		section.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams sectionLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		sectionLp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.sm_32);
		section.setLayoutParams(sectionLp);
		section.setClipChildren(false);
		section.setClipToPadding(false);
		section.addView(createSectionTitle(sortTitle, "\u5171" + gridCount + "\u90e8"));
		// Inserted at index 0, so the grid sits above the topic sections that renderTopics added
		// just before it.
		llTopicsContainer.addView(section, 0);

		// Counts as one batched section; renderGridRows lowers the count after adding its last
		// row.
		pendingBatches++;
		batchRenderActive = true;
		renderGridRows(section, 0, totalRows, rowHeight, itemSpacing, gridCount, columns);
	}

	/**
	 * Adds two rows per call, then schedules the next two rows 24 ms later on the container.
	 * Example: with gridCount 14 and six columns, the first call adds rows 0 and 1 (recommendList
	 * items 2 to 13), and the next call adds row 2 with items 14 and 15 plus four empty cells. A
	 * posted call is dropped when renderGeneration has changed, when the fragment is detached, or
	 * when it is hidden, in which case it sets renderSuspended. A dropped call does not lower
	 * pendingBatches.
	 */
	private void renderGridRows(final LinearLayout container, final int startRow, final int totalRows,
			final int rowHeight, final int itemSpacing, final int gridCount, final int columns) {
		if (!isAdded()) {
			return;
		}
		final int endRow = Math.min(startRow + 2, totalRows);
		for (int row = startRow; row < endRow; row++) {
			LinearLayout rowLayout = new LinearLayout(context);
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					rowHeight);
			if (row > 0) {
				rowLp.topMargin = getResources().getDimensionPixelSize(R.dimen.sm_18);
			}
			rowLayout.setLayoutParams(rowLp);
			rowLayout.setClipChildren(false);
			rowLayout.setClipToPadding(false);

			for (int col = 0; col < columns; col++) {
				int gridIndex = row * columns + col;
				if (gridIndex >= gridCount) {
					View emptyView = new View(context);
					LinearLayout.LayoutParams emptyLp = new LinearLayout.LayoutParams(0,
							LinearLayout.LayoutParams.MATCH_PARENT, 1);
					if (col < columns - 1) {
						emptyLp.rightMargin = itemSpacing;
					}
					emptyView.setLayoutParams(emptyLp);
					rowLayout.addView(emptyView);
					continue;
				}

				// the first two items are shown in the recommend area
				int dataIndex = gridIndex + 2;
				View itemView = createVerticalItem(recommendList.get(dataIndex), dataIndex);
				LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.MATCH_PARENT, 1);
				if (col < columns - 1) {
					itemLp.rightMargin = itemSpacing;
				}
				itemView.setLayoutParams(itemLp);
				rowLayout.addView(itemView);
			}
			container.addView(rowLayout);
		}
		if (endRow < totalRows) {
			final int gen = renderGeneration;
			container.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (gen != renderGeneration) {
						return;
					}
					if (!isAdded()) {
						return;
					}
					if (isHidden()) {
						renderSuspended = true;
						return;
					}
					renderGridRows(container, endRow, totalRows, rowHeight, itemSpacing, gridCount, columns);
				}
			}, 24);
		} else {
			// The last row is done: this section is no longer pending, and the render stays active
			// only while other sections are still pending.
			batchRenderActive = --pendingBatches > 0;
		}
	}

	/**
	 * Builds a horizontal header: a coloured bar from getSectionTitleIndicatorColor, a bold 18sp
	 * white title and, when the subtitle is non-empty, a dimmer 13sp subtitle. Text sizes here are
	 * in sp, unlike the pixel sizes used in the topic headers.
	 */
	private View createSectionTitle(String title, String subtitle) {
		LinearLayout titleRow = new LinearLayout(context);
		titleRow.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		rowLp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.sm_18);
		rowLp.topMargin = getResources().getDimensionPixelSize(R.dimen.sm_8);
		titleRow.setLayoutParams(rowLp);
		titleRow.setGravity(Gravity.CENTER_VERTICAL);
		titleRow.setClipChildren(false);
		titleRow.setClipToPadding(false);

		View indicator = new View(context);
		LinearLayout.LayoutParams indicatorLp = new LinearLayout.LayoutParams(
				getResources().getDimensionPixelSize(R.dimen.sm_4), getResources().getDimensionPixelSize(R.dimen.sm_20));
		indicatorLp.rightMargin = getResources().getDimensionPixelSize(R.dimen.sm_8);
		indicator.setLayoutParams(indicatorLp);
		indicator.setBackgroundColor(getSectionTitleIndicatorColor());
		titleRow.addView(indicator);

		TextView tvTitle = new TextView(context);
		tvTitle.setText(title);
		tvTitle.setTextColor(0xFFFFFFFF);
		tvTitle.setTextSize(18);
		tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
		tvTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		titleRow.addView(tvTitle);

		if (subtitle != null && subtitle.length() > 0) {
			TextView tvSubtitle = new TextView(context);
			tvSubtitle.setText(subtitle);
			tvSubtitle.setTextColor(0x99FFFFFF);
			tvSubtitle.setTextSize(13);
			LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			subLp.leftMargin = getResources().getDimensionPixelSize(R.dimen.sm_10);
			tvSubtitle.setLayoutParams(subLp);
			titleRow.addView(tvSubtitle);
		}
		return titleRow;
	}

	/**
	 * Builds a poster card for a recommend item using the topic-video layout. The click tag is the
	 * item's index in recommendList, so onClick treats the card like a recommend card. The score
	 * is hidden only for an empty string, "0" or "0.0"; any other string is shown as given.
	 */
	private FrameLayout createVerticalItem(RecommendInfo item, int index) {
		FrameLayout itemView = (FrameLayout) LayoutInflater.from(context).inflate(getTopicVideoLayout(), null);
		itemView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		// the inner root carries the click and focus handling
		FrameLayout clickRoot = itemView.findViewById(R.id.fl_topic_video_root);
		clickRoot.setTag(index);
		clickRoot.setOnClickListener(this);

		ImageView ivPic = itemView.findViewById(R.id.iv_topic_video_pic);
		TextView tvTitle = itemView.findViewById(R.id.tv_topic_video_title);
		TextView tvState = itemView.findViewById(R.id.tv_topic_video_state);
		TextView tvScore = itemView.findViewById(R.id.tv_topic_video_score);

		if (tvTitle != null) {
			tvTitle.setText(item.getTjinfo());
		}

		if (tvState != null) {
			String state = item.getState() != null ? item.getState() : "";
			if (state.isEmpty()) {
				tvState.setVisibility(View.GONE);
			} else {
				tvState.setText(state);
				tvState.setVisibility(View.VISIBLE);
			}
		}

		if (tvScore != null) {
			String score = item.getScore() != null ? item.getScore() : "";
			if (score.isEmpty() || "0".equals(score) || "0.0".equals(score)) {
				tvScore.setVisibility(View.GONE);
			} else {
				tvScore.setText(score);
				tvScore.setVisibility(View.VISIBLE);
			}
		}

		TvGlideUtils.loadHomeRecommend(context, item.getTjpicur(), ivPic, true);

		applyCardFocusAnimation(clickRoot, 1.05f);

		return itemView;
	}

	/**
	 * Rebuilds every topic section from topicList. Incrementing renderGeneration stops batches
	 * still posted from an earlier render, and pendingBatches restarts at zero because the old
	 * sections are removed here. Only the first ten topic entries are considered, skipped ones
	 * included, and a topic without videos is skipped. Each section gets a header and then either
	 * a scrolling row or a grid, both filled in batches.
	 */
	private void renderTopics() {
		renderGeneration++;
		pendingBatches = 0;

		llTopicsContainer.removeAllViews();
		if (topicList == null || topicList.isEmpty()) {
			return;
		}

		int segmentGap = getResources().getDimensionPixelSize(R.dimen.sm_32);
		View lastRenderedView = null;

		for (int topicIndex = 0; topicIndex < topicList.size() && topicIndex < 10; topicIndex++) {
			HomeTopic topic = topicList.get(topicIndex);
			if (topic == null || topic.getVideos() == null || topic.getVideos().isEmpty()) {
				continue;
			}

			// "scroll" (also used when the mode is empty) and "scroll_h" give a scrolling row.
			// "grid_h_2", "grid_h_3" and "grid_h_4" give a grid with that many columns, and any
			// other value gives a six-column grid. "scroll_h" and the grid_h modes use horizontal
			// posters in the recommend-card layout.
			String displayMode = topic.getDisplayMode();
			if (displayMode == null || displayMode.length() == 0) {
				displayMode = "scroll";
			}

			boolean isHot = "hot".equals(topic.getTopicKeyword());
			boolean isHorizontal = "scroll".equals(displayMode) || "scroll_h".equals(displayMode);
			boolean isTryDisplayMode = "scroll_h".equals(displayMode) || "grid_h_2".equals(displayMode)
					|| "grid_h_3".equals(displayMode) || "grid_h_4".equals(displayMode);
			int gridColumns = 6;
			if ("grid_h_2".equals(displayMode)) {
				gridColumns = 2;
			} else if ("grid_h_3".equals(displayMode)) {
				gridColumns = 3;
			} else if ("grid_h_4".equals(displayMode)) {
				gridColumns = 4;
			}

			LinearLayout topicSection = new LinearLayout(context);
			topicSection.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams sectionLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			if (topicIndex > 0) {
				sectionLp.topMargin = segmentGap;
			}
			topicSection.setLayoutParams(sectionLp);
			topicSection.setClipChildren(false);
			topicSection.setClipToPadding(false);

			LinearLayout topicHeader = new LinearLayout(context);
			topicHeader.setOrientation(LinearLayout.HORIZONTAL);
			topicHeader.setGravity(Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			headerLp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.sm_18);
			topicHeader.setLayoutParams(headerLp);

			View indicator = new View(context);
			LinearLayout.LayoutParams indicatorLp = new LinearLayout.LayoutParams(
					getResources().getDimensionPixelSize(R.dimen.sm_6), getResources().getDimensionPixelSize(R.dimen.sm_22));
			indicator.setLayoutParams(indicatorLp);
			indicator.setBackgroundColor(getSectionTitleIndicatorColor());

			TextView topicName = new TextView(context);
			topicName.setText(topic.getTopicName());
			topicName.setTextColor(0xFFFFFFFF);
			topicName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.sm_20));
			topicName.setTypeface(Typeface.DEFAULT_BOLD);
			topicName.setSingleLine(true);
			topicName.setEllipsize(TextUtils.TruncateAt.END);
			LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			nameLp.leftMargin = getResources().getDimensionPixelSize(R.dimen.sm_12);
			topicName.setLayoutParams(nameLp);

			String topicSub = topic.getTopicSub();
			TextView topicSubView = null;
			if (topicSub != null && topicSub.length() > 0) {
				topicSubView = new TextView(context);
				topicSubView.setText(topicSub);
				topicSubView.setTextColor(0x99FFFFFF);
				topicSubView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimensionPixelSize(R.dimen.sm_14));
				topicSubView.setSingleLine(true);
				topicSubView.setEllipsize(TextUtils.TruncateAt.END);
				LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				subLp.leftMargin = getResources().getDimensionPixelSize(R.dimen.sm_10);
				topicSubView.setLayoutParams(subLp);
			}

			// The hot topic gets an icon instead of the coloured bar; the bar view is created
			// either way but added only in the else branch.
			if (isHot) {
				ImageView hotTypeIcon = new ImageView(context);
				int iconSize = getResources().getDimensionPixelSize(R.dimen.sm_24);
				LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconSize, iconSize);
				iconLp.gravity = Gravity.CENTER_VERTICAL;
				hotTypeIcon.setLayoutParams(iconLp);
				hotTypeIcon.setImageResource(R.drawable.instant_video_feed_rec_select);
				topicHeader.addView(hotTypeIcon);
				topicHeader.addView(topicName);
				if (topicSubView != null) {
					topicHeader.addView(topicSubView);
				}
			} else {
				topicHeader.addView(indicator);
				topicHeader.addView(topicName);
				if (topicSubView != null) {
					topicHeader.addView(topicSubView);
				}
			}
			topicSection.addView(topicHeader);

			List<TopicVideo> videos = topic.getVideos();
			// Caps each topic at 60 cards; subList shares its storage with the topic's own list,
			// which the batches keep reading after this method returns.
			if (videos.size() > 60) {
				videos = videos.subList(0, 60);
			}

			if (isHorizontal) {
				renderTopicScrollList(topicSection, videos, isTryDisplayMode);
			} else {
				renderTopicGrid(topicSection, videos, gridColumns, isTryDisplayMode);
			}

			llTopicsContainer.addView(topicSection);
			lastRenderedView = topicSection;
		}

		// Only the final section gets a bottom margin.
		if (lastRenderedView != null) {
			LinearLayout.LayoutParams lastSectionParams = (LinearLayout.LayoutParams) lastRenderedView
					.getLayoutParams();
			if (lastSectionParams != null) {
				lastSectionParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.sm_32);
				lastRenderedView.setLayoutParams(lastSectionParams);
			}
		}
	}

	/**
	 * Sizes the cards so that six (four in try style) fit the page width minus sm_56 on each side.
	 * Example: with a 1920 px screen, 56 px sides and 18 px spacing, containerWidth is 1808 and
	 * six cards get (1808 - 5 * 18) / 6 = 286 px; the width is never set below 10. The cards sit
	 * in a horizontal row inside a scroll view wrapped by a clipping FrameLayout. Scaled cards are
	 * therefore cut at the section edges, while the row itself does not clip.
	 */
	private void renderTopicScrollList(LinearLayout section, List<TopicVideo> videos, boolean useTryStyle) {
		int itemHeight = useTryStyle ? getResources().getDimensionPixelSize(R.dimen.sm_180)
				: getResources().getDimensionPixelSize(R.dimen.sm_240);
		int itemSpacing = getResources().getDimensionPixelSize(R.dimen.sm_18);
		int screenW = getResources().getDisplayMetrics().widthPixels;
		int pageLeft = getResources().getDimensionPixelSize(R.dimen.sm_56);
		int pageRight = getResources().getDimensionPixelSize(R.dimen.sm_56);
		int containerWidth = screenW - pageLeft - pageRight;
		int displayCount = useTryStyle ? 4 : 6;
		int itemWidth = (containerWidth - (displayCount - 1) * itemSpacing) / displayCount;
		itemWidth = Math.max(10, itemWidth);

		FrameLayout clipWrapper = new FrameLayout(context);
		LinearLayout.LayoutParams clipLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		clipWrapper.setLayoutParams(clipLp);
		clipWrapper.setClipChildren(true);
		clipWrapper.setClipToPadding(true);

		FocusFriendlyHorizontalScrollView scrollView = new FocusFriendlyHorizontalScrollView(context);
		scrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		scrollView.setHorizontalScrollBarEnabled(false);
		scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		scrollView.setClipChildren(true);
		scrollView.setClipToPadding(true);
		// The scroll view itself takes no focus, so D-pad moves land directly on the cards.
		scrollView.setFocusable(false);
		scrollView.setFocusableInTouchMode(false);

		LinearLayout videoRow = new LinearLayout(context);
		videoRow.setOrientation(LinearLayout.HORIZONTAL);
		videoRow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, itemHeight));
		videoRow.setClipChildren(false);
		videoRow.setClipToPadding(false);

		scrollView.addView(videoRow);
		clipWrapper.addView(scrollView);
		section.addView(clipWrapper);

		pendingBatches++;
		batchRenderActive = true;
		renderTopicScrollItems(videoRow, 0, videos, useTryStyle, itemWidth, itemHeight, itemSpacing);
	}

	/**
	 * Adds 8 cards per call with 24 ms between batches. Generation, attachment and hidden checks
	 * work the same as for the grid rows. When the last batch is done, batchRenderActive is
	 * cleared unless another list or grid of the render is still pending.
	 */
	private void renderTopicScrollItems(final LinearLayout container, final int startIdx,
			final List<TopicVideo> videos, final boolean useTryStyle, final int itemW, final int itemH,
			final int spacing) {
		if (!isAdded()) {
			return;
		}
		final int endIdx = Math.min(startIdx + 8, videos.size());
		for (int i = startIdx; i < endIdx; i++) {
			// Scroll cards are built without the scale and shadow; the rest of the focus handling
			// in applyCardFocusAnimation still applies.
			FrameLayout videoItem = createTopicVideoItem(videos.get(i), useTryStyle, false);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemW, itemH);
			lp.rightMargin = spacing;
			container.addView(videoItem, lp);
		}
		if (endIdx < videos.size()) {
			final int gen = renderGeneration;
			container.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (gen != renderGeneration) {
						return;
					}
					if (!isAdded()) {
						return;
					}
					if (isHidden()) {
						renderSuspended = true;
						return;
					}
					renderTopicScrollItems(container, endIdx, videos, useTryStyle, itemW, itemH, spacing);
				}
			}, 24);
		} else {
			batchRenderActive = --pendingBatches > 0;
		}
	}

	/**
	 * Example: 20 videos in 6 columns give rowCount (20 + 5) / 6 = 4, with the last row holding
	 * two cards and four empty cells. Rows are sm_180 high in try style and sm_240 otherwise.
	 */
	private void renderTopicGrid(LinearLayout section, List<TopicVideo> videos, int itemsPerRow, boolean useTryStyle) {
		int videoCount = videos.size();
		int rowCount = (videoCount + itemsPerRow - 1) / itemsPerRow;
		int itemSpacing = getResources().getDimensionPixelSize(R.dimen.sm_18);
		int rowHeight = useTryStyle ? getResources().getDimensionPixelSize(R.dimen.sm_180)
				: getResources().getDimensionPixelSize(R.dimen.sm_240);

		LinearLayout gridContainer = new LinearLayout(context);
		gridContainer.setOrientation(LinearLayout.VERTICAL);
		gridContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		gridContainer.setClipChildren(false);
		gridContainer.setClipToPadding(false);
		section.addView(gridContainer);

		pendingBatches++;
		batchRenderActive = true;
		renderTopicGridRows(gridContainer, 0, rowCount, videos, itemsPerRow, useTryStyle, rowHeight, itemSpacing,
				videoCount);
	}

	/**
	 * Adds one row per call, then posts the next row 24 ms later, with the same generation,
	 * attachment and hidden checks as renderGridRows. Empty cells fill out the last row, so its
	 * cards keep the same width as the columns of a full row.
	 */
	private void renderTopicGridRows(final LinearLayout container, final int startRow, final int totalRows,
			final List<TopicVideo> videos, final int itemsPerRow, final boolean useTryStyle, final int rowHeight,
			final int itemSpacing, final int totalItems) {
		if (!isAdded()) {
			return;
		}
		final int endRow = Math.min(startRow + 1, totalRows);
		for (int row = startRow; row < endRow; row++) {
			LinearLayout rowLayout = new LinearLayout(context);
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					rowHeight);
			if (row > 0) {
				rowLp.topMargin = getResources().getDimensionPixelSize(R.dimen.sm_18);
			}
			rowLayout.setLayoutParams(rowLp);
			rowLayout.setClipChildren(false);
			rowLayout.setClipToPadding(false);

			for (int col = 0; col < itemsPerRow; col++) {
				int videoIndex = row * itemsPerRow + col;
				if (videoIndex >= totalItems) {
					View emptyView = new View(context);
					LinearLayout.LayoutParams emptyLp = new LinearLayout.LayoutParams(0,
							LinearLayout.LayoutParams.MATCH_PARENT, 1);
					if (col < itemsPerRow - 1) {
						emptyLp.rightMargin = itemSpacing;
					}
					emptyView.setLayoutParams(emptyLp);
					rowLayout.addView(emptyView);
					continue;
				}

				FrameLayout videoItem = createTopicVideoItem(videos.get(videoIndex), useTryStyle);
				LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.MATCH_PARENT, 1);
				if (col < itemsPerRow - 1) {
					itemLp.rightMargin = itemSpacing;
				}
				rowLayout.addView(videoItem, itemLp);
			}
			container.addView(rowLayout);
		}
		if (endRow < totalRows) {
			final int gen = renderGeneration;
			container.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (gen != renderGeneration) {
						return;
					}
					if (!isAdded()) {
						return;
					}
					if (isHidden()) {
						renderSuspended = true;
						return;
					}
					renderTopicGridRows(container, endRow, totalRows, videos, itemsPerRow, useTryStyle, rowHeight,
							itemSpacing, totalItems);
				}
			}, 24);
		} else {
			batchRenderActive = --pendingBatches > 0;
		}
	}

	/**
	 * Joins type and year with a middle dot, skipping empty parts: ("Movie", "2020") gives
	 * "Movie·2020", (null, "2020") gives "2020", and two empty parts give "".
	 */
	protected String buildSubtitle(String typePart, String yearPart) {
		StringBuilder sb = new StringBuilder();
		if (typePart != null && typePart.length() > 0) {
			sb.append(typePart);
		}
		if (yearPart != null && yearPart.length() > 0) {
			if (sb.length() > 0) {
				sb.append("\u00b7");
			}
			sb.append(yearPart);
		}
		return sb.toString();
	}

	/**
	 * Layout and style hooks that a subclass can override to restyle the page while keeping the
	 * build logic.
	 */
	protected int getFilterItemLayout() {
		return R.layout.item_home_category_filter;
	}

	protected int getFallbackCardLayout() {
		return R.layout.item_home_category_fallback_card;
	}

	protected int getRecommendItemLayout() {
		return R.layout.item_home_category_recommend;
	}

	protected int getTopicVideoLayout() {
		return R.layout.item_home_category_topic_video;
	}

	protected int getContentPaddingHorizontal() {
		return getResources().getDimensionPixelSize(R.dimen.sm_56);
	}

	protected int getSectionTitleIndicatorColor() {
		return 0xFF3B82F6;
	}

	/**
	 * Uses INVISIBLE rather than GONE, so the content keeps its layout while the animated
	 * indicator plays.
	 */
	private void showCategoryLoading() {
		if (ivCategoryLoading != null) {
			ivCategoryLoading.setVisibility(View.VISIBLE);
			Drawable drawable = ivCategoryLoading.getDrawable();
			if (drawable instanceof AnimationDrawable) {
				((AnimationDrawable) drawable).start();
			}
		}
		if (llContent != null) {
			llContent.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Acts only when the host is HomeActivity; with any other host the call does nothing.
	 */
	private void hideCategoryWallpaper() {
		Activity activity = getActivity();
		if (activity instanceof com.cyrano.tvlauncher.HomeActivity) {
			((com.cyrano.tvlauncher.HomeActivity) activity).hideCategoryWallpaper();
		}
	}

	/**
	 * Focuses the first item when nothing on the page holds focus after rendering.
	 */
	private void restoreFocusIfLost() {
		Activity activity = getActivity();
		if (activity == null || !isAdded())
			return;

		View currentFocus = activity.getCurrentFocus();
		if (currentFocus == null) {
			Logger.d(TAG,
					"\u6e32\u67d3\u540e\u9875\u9762\u65e0\u7126\u70b9\uff0c\u515c\u5e95\u805a\u7126\u7b2c\u4e00\u4e2aitem");
			focusToFirstItem();
		}
	}

	/**
	 * Walks the children from last to first, descending into groups, and returns the first
	 * horizontal LinearLayout that holds a focusable card. This finds the final row of the final
	 * section even when it is nested inside scroll wrappers.
	 */
	private ViewGroup findLastFocusableRow(View topicContainer) {
		if (!(topicContainer instanceof ViewGroup))
			return null;
		ViewGroup vertical = (ViewGroup) topicContainer;
		for (int i = vertical.getChildCount() - 1; i >= 0; i--) {
			View child = vertical.getChildAt(i);
			if (child instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) child;
				if (isHorizontalRow(vg) && hasFocusableRowItem(vg))
					return vg;
				ViewGroup deeper = findLastFocusableRow(vg);
				if (deeper != null)
					return deeper;
			}
		}
		return null;
	}

	/**
	 * Points DOWN from the last topic row to the bottom buttons: left half to "back to top", right
	 * half to "search more".
	 */
	private void setupBottomButtonFocusNavigation() {
		if (llTopicsContainer == null || llTopicsContainer.getChildCount() == 0)
			return;
		ViewGroup bottomRow = findLastFocusableRow(llTopicsContainer);
		if (bottomRow == null)
			return;
		android.view.View btnBackToTop = this.btnBackToTop;
		android.view.View btnSearchMore = this.btnSearchMore;
		if (btnBackToTop == null || btnSearchMore == null)
			return;
		java.util.List<android.view.View> bottomItems = new java.util.ArrayList<>();
		for (int i = 0; i < bottomRow.getChildCount(); i++) {
			View child = bottomRow.getChildAt(i);
			View focusTarget = getRowItemFocusTarget(child);
			if (focusTarget != null)
				bottomItems.add(focusTarget);
		}
		if (bottomItems.isEmpty())
			return;
		// Example: six cards give splitIndex 3, so cards 0 to 2 move down to back-to-top and cards
		// 3 to 5 to search; five cards give 2, splitting them as 0 to 1 and 2 to 4.
		int splitIndex = bottomItems.size() / 2;
		for (int i = 0; i < bottomItems.size(); i++) {
			android.view.View item = bottomItems.get(i);
			item.setNextFocusDownId(i < splitIndex ? R.id.btn_back_to_top : R.id.btn_search_more);
		}
	}

	/**
	 * For the grid layout (a vertical LinearLayout) returns its last row; for the single-card and
	 * two-card layouts returns the container's last child itself.
	 */
	private ViewGroup findRecommendLastRow() {
		if (flRecommendContainer == null || flRecommendContainer.getChildCount() == 0) {
			return null;
		}
		View child = flRecommendContainer.getChildAt(flRecommendContainer.getChildCount() - 1);
		if (child instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) child;
			if (vg instanceof LinearLayout && ((LinearLayout) vg).getOrientation() == LinearLayout.VERTICAL) {
				int count = vg.getChildCount();
				if (count > 0) {
					View lastRow = vg.getChildAt(count - 1);
					return (lastRow instanceof ViewGroup) ? (ViewGroup) lastRow : vg;
				}
			}
			return vg;
		}
		return null;
	}

	private boolean isHorizontalRow(ViewGroup vg) {
		return vg instanceof LinearLayout && ((LinearLayout) vg).getOrientation() == LinearLayout.HORIZONTAL;
	}

	private boolean hasFocusableRowItem(ViewGroup row) {
		for (int i = 0; i < row.getChildCount(); i++) {
			View child = row.getChildAt(i);
			if (getRowItemFocusTarget(child) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A cell counts when it is focusable itself or holds a focusable topic-video root, so empty
	 * spacer Views are skipped.
	 */
	private View getRowItemFocusTarget(View child) {
		if (child == null) {
			return null;
		}
		if (child.isFocusable()) {
			return child;
		}
		if (child instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) child;
			View nested = group.findViewById(R.id.fl_topic_video_root);
			if (nested != null && nested.isFocusable()) {
				return nested;
			}
		}
		return null;
	}

	/**
	 * Walks every ancestor, so any depth counts; a view is not treated as its own child.
	 */
	private boolean isChildOf(View child, ViewGroup parent) {
		if (child == null || parent == null)
			return false;
		ViewParent p = child.getParent();
		while (p != null) {
			if (p == parent)
				return true;
			p = p.getParent();
		}
		return false;
	}

	/**
	 * Searches depth-first in child order and returns the first VISIBLE focusable view; returns
	 * null for a null or empty parent.
	 */
	private View findFirstFocusableIn(ViewGroup parent) {
		if (parent == null)
			return null;
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if (child.getVisibility() == View.VISIBLE && child.isFocusable())
				return child;
			if (child instanceof ViewGroup) {
				View found = findFirstFocusableIn((ViewGroup) child);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Points DOWN from the last filter button to the first focusable view in the topics container.
	 * That view gets a generated id first if it has none, because setNextFocusDownId needs an id.
	 */
	private void setupFocusFilterToTopics() {
		if (llFilterContainer == null || llTopicsContainer == null)
			return;
		int filterCount = llFilterContainer.getChildCount();
		if (filterCount == 0)
			return;
		View lastFilter = llFilterContainer.getChildAt(filterCount - 1);
		View firstTopicItem = findFirstFocusableIn(llTopicsContainer);
		if (firstTopicItem == null)
			return;

		if (firstTopicItem.getId() == View.NO_ID) {
			firstTopicItem.setId(generateViewId());
		}
		lastFilter.setNextFocusDownId(firstTopicItem.getId());
	}

	/**
	 * Points DOWN from every visible focusable view in the last recommend row to the first filter
	 * button, which gets a generated id first if it has none.
	 */
	private void setupFocusRecommendToFilter() {
		if (flRecommendContainer == null || llFilterContainer == null) {
			return;
		}

		final android.view.View firstFilterView = llFilterContainer.getChildCount() > 0 ? llFilterContainer.getChildAt(0)
				: null;
		if (firstFilterView == null) {
			return;
		}

		if (firstFilterView.getId() == View.NO_ID) {
			firstFilterView.setId(generateViewId());
		}

		ViewGroup recommendLastRow = findRecommendLastRow();
		if (recommendLastRow == null) {
			return;
		}

		setNextFocusDownRecursive(recommendLastRow, firstFilterView.getId());
	}

	/**
	 * Skips children that are not VISIBLE, together with their subtrees; the container itself is
	 * not changed.
	 */
	private void setNextFocusDownRecursive(ViewGroup container, int targetId) {
		for (int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			if (child.getVisibility() != View.VISIBLE) {
				continue;
			}
			if (child.isFocusable()) {
				child.setNextFocusDownId(targetId);
			}
			if (child instanceof ViewGroup) {
				setNextFocusDownRecursive((ViewGroup) child, targetId);
			}
		}
	}

	/**
	 * Hands out ids 1 to 0xFFFFFE in order. When the counter reaches 0xFFFFFF, that value is not
	 * returned: the counter steps past it, the next pass of the loop breaks, and the counter
	 * restarts with 1 as the returned id.
	 */
	private static int generateViewId() {
		while (true) {
			int id = sNextViewId;
			if (id > 0xFFFFFF || id <= 0) {
				break;
			}
			sNextViewId = id + 1;
			if (id > 0 && id < 0xFFFFFF) {
				return id;
			}
		}
		sNextViewId = 1;
		return 1;
	}

	/**
	 * Tells whether a D-pad move from view would stay inside the page. An explicit next-focus id
	 * counts when svContent contains the target and it is focusable and shown. Otherwise the
	 * framework's focusSearch result counts only when svContent is one of its ancestors. A false
	 * result lets the key listeners handle the edge themselves.
	 */
	private boolean hasFocusableInDirection(View view, int direction) {
		if (svContent == null || view == null) {
			return false;
		}
		int nextId = -1;
		switch (direction) {
		case View.FOCUS_UP:
			nextId = view.getNextFocusUpId();
			break;
		case View.FOCUS_DOWN:
			nextId = view.getNextFocusDownId();
			break;
		case View.FOCUS_LEFT:
			nextId = view.getNextFocusLeftId();
			break;
		case View.FOCUS_RIGHT:
			nextId = view.getNextFocusRightId();
			break;
		default:
			break;
		}
		if (nextId != View.NO_ID) {
			View nextView = svContent.findViewById(nextId);
			if (nextView != null && nextView.isFocusable() && nextView.isShown()) {
				return true;
			}
		}

		View next = view.focusSearch(direction);
		if (next == null || next == view) {
			return false;
		}
		android.view.ViewParent parent = next.getParent();
		while (parent != null) {
			if (parent == svContent) {
				return true;
			}
			parent = parent.getParent();
		}
		return false;
	}

	public String getTypeEn() {
		return typeEn;
	}

	public String getTypeName() {
		return typeName;
	}

	/**
	 * When the page is scrolled or focus is somewhere other than the first item, scrolls to the
	 * top, focuses the first item (searching the recommend area, then filters, then topics) and
	 * returns true. Returns false when the page is already at the top with focus on the first
	 * item, so the caller can tell that nothing was done.
	 */
	public boolean backToFirstItemIfNeeded() {
		if (svContent == null) {
			return false;
		}
		int scrollY = svContent.getScrollY();
		View current = getActivity() != null ? getActivity().getCurrentFocus() : null;
		View first = findFirstFocusableIn(flRecommendContainer);
		if (first == null) {
			first = findFirstFocusableIn(llFilterContainer);
		}
		if (first == null) {
			first = findFirstFocusableIn(llTopicsContainer);
		}
		if (scrollY > 0 || (current != null && current != first)) {
			svContent.smoothScrollTo(0, 0);
			if (first != null) {
				first.requestFocus();
			}
			return true;
		}
		return false;
	}

	/**
	 * Tries the recommend area, then the filters, then the topics, and returns the requestFocus
	 * result for the first focusable view found, or false when there is none.
	 */
	public boolean focusToFirstItem() {
		View first = findFirstFocusableIn(flRecommendContainer);
		if (first != null) {
			return first.requestFocus();
		}
		first = findFirstFocusableIn(llFilterContainer);
		if (first != null) {
			return first.requestFocus();
		}
		first = findFirstFocusableIn(llTopicsContainer);
		if (first != null) {
			return first.requestFocus();
		}
		return false;
	}

	/**
	 * True only when focus lies inside the recommend area and the focused view's top on screen is
	 * above the bottom of lastViewInFirstRow. Example: if the first row ends at y 400, a card in
	 * the small second row at y 420 gives false.
	 */
	public boolean isFocusInFirstRow() {
		View current = getActivity() != null ? getActivity().getCurrentFocus() : null;
		if (current == null || lastViewInFirstRow == null) {
			return false;
		}
		if (flRecommendContainer == null) {
			return false;
		}
		if (!isChildOf(current, flRecommendContainer)) {
			return false;
		}
		int[] currentLoc = new int[2];
		int[] firstRowLoc = new int[2];
		current.getLocationOnScreen(currentLoc);
		lastViewInFirstRow.getLocationOnScreen(firstRowLoc);
		int firstRowBottom = firstRowLoc[1] + lastViewInFirstRow.getHeight();

		return currentLoc[1] < firstRowBottom;
	}

	/**
	 * Starts the smooth scroll first; the focus change on the first card then runs its own scroll
	 * checks.
	 */
	private void backToTop() {
		if (svContent != null) {
			svContent.smoothScrollTo(0, 0);
		}
		focusToFirstItem();
	}

	/**
	 * Scrolls the page vertically by the smallest amount that puts targetView at least sm_20
	 * inside the visible area. Example: with the scroll view's visible top at 100, padding 20 and
	 * a target top at 90, dy is 90 - 100 - 20 = -30, so the page scrolls up 30 px. A target with
	 * no visible part is left alone.
	 */
	private void scrollToFocusVisible(View targetView) {
		if (svContent == null || targetView == null) {
			return;
		}
		Rect targetRect = new Rect();
		boolean hasRect = targetView.getGlobalVisibleRect(targetRect);
		Rect scrollRect = new Rect();
		svContent.getGlobalVisibleRect(scrollRect);
		if (!hasRect) {
			return;
		}
		int padding = getResources().getDimensionPixelSize(R.dimen.sm_20);
		if (targetRect.top < scrollRect.top + padding) {
			int dy = targetRect.top - scrollRect.top - padding;
			svContent.smoothScrollBy(0, dy);
		} else if (targetRect.bottom > scrollRect.bottom - padding) {
			int dy = targetRect.bottom - scrollRect.bottom + padding;
			svContent.smoothScrollBy(0, dy);
		}
	}

	/**
	 * Pulls the page back up when focus moves to content above the current scroll position. Focus
	 * in the recommend area or filters scrolls fully to 0. For other views, focusTopInScroll is
	 * the view's top in scroll-content coordinates, and the page scrolls there only if it is above
	 * scrollY. Example: scrollY 600 and a view 100 px above the scroll view's screen top give 500,
	 * so the page scrolls to 500.
	 */
	private void scrollToTopIfNeeded(View focusedView) {
		if (svContent == null || focusedView == null) {
			return;
		}
		int scrollY = svContent.getScrollY();
		if (scrollY <= 0) {
			return;
		}
		boolean isRecommendOrFilter = isChildOf(focusedView, flRecommendContainer)
				|| isChildOf(focusedView, llFilterContainer);

		if (isRecommendOrFilter) {
			svContent.smoothScrollTo(0, 0);
		} else {
			int[] focusLoc = new int[2];
			int[] scrollLoc = new int[2];
			focusedView.getLocationOnScreen(focusLoc);
			svContent.getLocationOnScreen(scrollLoc);
			int focusTopInScroll = scrollY + (focusLoc[1] - scrollLoc[1]);
			if (scrollY > focusTopInScroll) {
				svContent.smoothScrollTo(0, focusTopInScroll);
			}
		}
	}

	/**
	 * Finds the nearest HorizontalScrollView ancestor. If the focused card is not fully visible,
	 * scrolls so the card lands in the last visible slot when moving right or the first slot when
	 * moving left. Example: cards 286 px wide with an 18 px right margin give unitWidth 304; a
	 * 1808 px scroll view gives visibleWidth 1826 and visibleCount 6. Focusing the card at
	 * viewLeft 1824 with scrollX 0 then targets 1824 - 5 * 304 = 304.
	 */
	private void scrollHorizontalToFocusVisible(View focusedView) {
		if (focusedView == null) {
			return;
		}

		ViewParent parent = focusedView.getParent();
		while (parent != null) {
			if (parent instanceof HorizontalScrollView) {
				final HorizontalScrollView hsv = (HorizontalScrollView) parent;
				// left offset of the view inside the scroll view's content
				int viewLeft = focusedView.getLeft();
				View ancestor = (View) focusedView.getParent();
				while (ancestor != null && ancestor != hsv) {
					// Adds each ancestor's offset up to the scroll view, minus that ancestor's own
					// scroll, to get the card's left edge in the scroll view's content
					// coordinates.
					viewLeft += ancestor.getLeft() - ancestor.getScrollX();
					ancestor = (View) ancestor.getParent();
				}
				int viewRight = viewLeft + focusedView.getWidth();
				int scrollX = hsv.getScrollX();
				int scrollWidth = hsv.getWidth();

				boolean visible = viewLeft >= scrollX && viewRight <= scrollX + scrollWidth;
				if (visible) {
					return;
				}

				int leftMargin = 0;
				int rightMargin = 0;
				if (focusedView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) focusedView
							.getLayoutParams();
					leftMargin = mlp.leftMargin;
					rightMargin = mlp.rightMargin;
				}
				int unitWidth = focusedView.getWidth() + leftMargin + rightMargin;
				if (unitWidth > 0 && scrollWidth > 0) {
					int visibleWidth = scrollWidth + leftMargin + rightMargin;
					int visibleCount = Math.max(1, visibleWidth / unitWidth);

					int targetScrollX;
					if (viewLeft >= scrollX) {
						// moving right: keep the focused card at the last visible slot
						targetScrollX = viewLeft - (visibleCount - 1) * unitWidth;
					} else {
						targetScrollX = viewLeft;
					}
					if (targetScrollX < 0) {
						targetScrollX = 0;
					}
					final int finalTarget = targetScrollX;
					// Posted so the scroll runs after the current focus change has been handled.
					hsv.post(new Runnable() {
						@Override
						public void run() {
							hsv.smoothScrollTo(finalTarget, 0);
						}
					});
				}
				break;
			}
			parent = parent.getParent();
		}
	}

	/**
	 * Shared click handler for recommend cards, topic cards, fallback-grid cards and filter
	 * buttons. An unfocused view is made focusable and focused, and the click stops there, so a
	 * touch selects a card before it opens. The tag decides the action: an Integer indexes
	 * recommendList, and a TopicVideo opens its link with this fragment's typeEn as the type. A
	 * FrameLayout with a type tag opens the type page with this fragment's typeName and the tagged
	 * filter class.
	 */
	@Override
	public void onClick(View v) {
		if (!v.hasFocus()) {
			v.setFocusable(true);
			v.setFocusableInTouchMode(true);
			v.requestFocus();
			return;
		}

		Object tag = v.getTag();
		if (tag instanceof Integer) {
			int index = (Integer) tag;
			if (index >= 0 && index < recommendList.size()) {
				openVodDetail(recommendList.get(index).getTjurl(), recommendList.get(index).getState(),
						recommendList.get(index).getTjtype());
			}
		} else if (tag instanceof TopicVideo) {
			TopicVideo video = (TopicVideo) tag;
			openVodDetail(video.getNextlink(), video.getState(), typeEn);
		} else if (v instanceof FrameLayout) {
			Object typeEnTag = v.getTag(R.id.tag_type_en);
			v.getTag(R.id.tag_type_name);
			Object filterClassTag = v.getTag(R.id.tag_filter_class);
			if (typeEnTag != null) {
				String clickedTypeEn = typeEnTag.toString();
				String filterClass = filterClassTag != null ? filterClassTag.toString() : "";
				openVodType(clickedTypeEn, typeName, filterClass);
			}
		}
	}

	/**
	 * Starts the details page with the link, the state and the upper-cased type as extras, using
	 * the `home` context; any exception while building or starting the intent is logged and
	 * swallowed.
	 */
	private void openVodDetail(String nextLink, String vodState, String vodType) {
		try {
			Intent intent = new Intent();
			sp.getString("detail_page_style", "\u73b0\u4ee3\u98ce\u683c");
			intent.setClass(home, VodDetailsActivity.class);
			intent.putExtra("nextlink", nextLink);
			intent.putExtra("vodstate", vodState);
			intent.putExtra("vodtype", vodType != null ? vodType.toUpperCase() : "");
			startActivity(intent);
		} catch (Exception e) {
			Logger.e("\u6355\u83b7\u5f02\u5e38", e);
		}
	}

	/**
	 * Opens the type list page for a filter button; exceptions are logged and swallowed, as in
	 * openVodDetail.
	 */
	private void openVodType(String typeEn, String typeName, String filterClass) {
		try {
			Intent intent = new Intent(home, VodTypeActivity.class);
			intent.putExtra("TYPE", typeEn);
			intent.putExtra("TYPENAME", typeName);
			intent.putExtra("filter_class", filterClass);
			startActivity(intent);
		} catch (Exception e) {
			Logger.e("\u6355\u83b7\u5f02\u5e38", e);
		}
	}

	/**
	 * Builds the POST request for this category's data. The base URL and the path segment come
	 * from stored preferences passed through Rc4.decry_RC4, and type is sent both in the query and
	 * as a form field. The header carries the stored Authorization value after the same call. The
	 * form also sends the result of AES.encrypt_Aes as data, a Base64 sign, the current timestamp,
	 * a key from Rc4.encry_RC4_string of that timestamp, the SDK level and the home style. The
	 * request is tagged with this fragment so cancelAll(this) can drop it; the cache TTLs passed
	 * are five and thirty minutes in milliseconds.
	 */
	private GsonRequest<HomeCategoryResponse> createCategoryRequest() {
		String apiUrl = SharePreferenceDataUtil.getSharedStringData(getActivity(), "Api_url", "");
		String apiUrl2 = SharePreferenceDataUtil.getSharedStringData(getActivity(), "BASE_HOST", "");
		String url = Rc4.decry_RC4(apiUrl, PrefKeys.RC4_KEY) + "/api.php/"
				+ Rc4.decry_RC4(apiUrl2, PrefKeys.RC4_KEY) + "/top?type=" + typeEn;
		Logger.d(TAG, "\u8bf7\u6c42\u5206\u7c7b\u89c6\u9891\u533a: " + url);

		// method 1 = POST
		GsonRequest<HomeCategoryResponse> request = new GsonRequest<HomeCategoryResponse>(1, url,
				HomeCategoryResponse.class, createSuccessListener(), createErrorListener()) {
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers = new HashMap<String, String>();
				String authorization = SharePreferenceDataUtil.getSharedStringData(getActivity(), "Authorization", "");
				headers.put("Authorization", Rc4.decry_RC4(authorization, PrefKeys.RC4_KEY));
				return headers;
			}

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<>();
				try {
					String str = AES.encrypt_Aes(SignUtils.decode(PrefKeys.SEED), SignUtils.decode(PrefKeys.RC4_KEY), PrefKeys.SEED);
					map.put("data", str);
				} catch (Exception e) {
					Logger.e("\u6355\u83b7\u5f02\u5e38", e);
				}
				map.put("sign", Base64.encodeToString((Utils.strRot13(PrefKeys.SEED)).getBytes(), Base64.DEFAULT));
				String time = GetTimeStamp.timeStamp();
				map.put("time", time);
				map.put("key", Rc4.encry_RC4_string(time, time));
				map.put("os", Integer.toString(Build.VERSION.SDK_INT));
				map.put("Style", String.valueOf(HomeTheme.getCurrentStyle(getActivity())));
				map.put("type", typeEn);
				return map;
			}
		};

		request.setTag(this);
		request.setCacheTtl(5 * 60 * 1000L, 30 * 60 * 1000L);

		return request;
	}

	/**
	 * Clears isLoading before any other check, so a late or empty response cannot block later
	 * loads. A response that arrives after detaching is dropped without being cached. Otherwise it
	 * is rendered before it is cached; a silent refresh also ends here and re-renders only when
	 * buildDataHash has changed.
	 */
	private Response.Listener<HomeCategoryResponse> createSuccessListener() {
		return new Response.Listener<HomeCategoryResponse>() {
			@Override
			public void onResponse(HomeCategoryResponse response) {
				isLoading = false;
				if (!isAdded()) {
					Logger.w(TAG, "Fragment\u5df2\u8131\u79bbActivity\uff0c\u5ffd\u7565\u54cd\u5e94");
					return;
				}
				if (response == null) {
					Logger.e(TAG, "\u54cd\u5e94\u4e3a\u7a7a");
					hideCategoryLoading();
					return;
				}
				applyCategoryData(response);
				CategoryDataCache.put(typeEn, response);
			}
		};
	}

	/**
	 * A failure only hides the indicator and logs. dataLoaded keeps its value, so a failed first
	 * load is retried on the next show or resume, while a failed silent refresh leaves the cached
	 * page as it is.
	 */
	private Response.ErrorListener createErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				isLoading = false;
				if (!isAdded()) {
					Logger.w(TAG, "Fragment\u5df2\u8131\u79bbActivity\uff0c\u5ffd\u7565\u9519\u8bef\u54cd\u5e94");
					return;
				}
				hideCategoryLoading();
				Logger.e(TAG, "\u8bf7\u6c42\u5931\u8d25: " + (error != null ? error.toString() : "\u672a\u77e5\u9519\u8bef"));
			}
		};
	}

	/**
	 * Re-requests the category data in the background without showing the loading indicator.
	 */
	private void refreshCategoryDataSilently() {
		// Skips when a category request is already marked in flight; unlike requestCategoryData,
		// it neither cancels other requests nor shows the loading indicator.
		if (isLoading) {
			return;
		}
		if (mQueue == null) {
			mQueue = MyVolley.getRequestQueue();
		}
		if (mQueue == null) {
			return;
		}
		isLoading = true;
		mQueue.add(createCategoryRequest());
	}

	/**
	 * Clears data lists, releases images in batches and drops all view references.
	 */
	private void releaseResources() {
		Logger.d(TAG, "releaseResources() - \u6e05\u7406\u8d44\u6e90");

		if (recommendList != null) {
			recommendList.clear();
		}
		if (topicList != null) {
			topicList.clear();
		}
		if (filterButtonList != null) {
			filterButtonList.clear();
		}

		// The collected images are released in posted batches that run after the references below
		// have been cleared; until then, the list holds on to the ImageViews.
		if (view != null) {
			List<ImageView> imageViews = new ArrayList<ImageView>();
			collectImageViews(view, imageViews);
			if (!imageViews.isEmpty()) {
				scheduleBatchImageRelease(imageViews, 0);
			}
		}

		view = null;
		svContent = null;
		llContent = null;
		flRecommendContainer = null;
		llFilterContainer = null;
		llTopicsContainer = null;
		ivCategoryLoading = null;
		btnBackToTop = null;
		btnSearchMore = null;
		lastViewInFirstRow = null;

		// Reset so that any later load starts fresh instead of assuming rendered content exists.
		dataLoaded = false;
		isLoading = false;
	}

	/**
	 * Does nothing unless the host is HomeActivity.
	 */
	private void applyCategoryWallpaper(String typePic) {
		Activity activity = getActivity();
		if (activity instanceof com.cyrano.tvlauncher.HomeActivity) {
			((com.cyrano.tvlauncher.HomeActivity) activity).showCategoryWallpaper(typePic);
		}
	}

	/**
	 * Resolves the wallpaper URL for this category. A prefetched URL from CategoryPrefetcher is
	 * applied at once and refreshed through the prefetcher when stale. Otherwise a POST goes to
	 * the typepic endpoint, and its result is stored in lastTypePic and the prefetch cache before
	 * being applied. The request is skipped when the queue is null, and because it shares this
	 * fragment's tag, onStop, a hide or the next category request can cancel it.
	 */
	private void requestCategoryWallpaper() {
		if (getActivity() == null || typeEn == null || typeEn.length() == 0) {
			return;
		}
		// use the prefetched wallpaper URL when available
		String cachedTypePic = CategoryPrefetcher.getCachedWallpaperUrl(typeEn);
		if (cachedTypePic != null) {
			Logger.d(TAG, "\u58c1\u7eb8URL\u7f13\u5b58\u547d\u4e2d\uff0c\u79d2\u5e94\u7528: " + typeEn);
			lastTypePic = cachedTypePic;
			applyCategoryWallpaper(cachedTypePic);
			if (CategoryPrefetcher.isWallpaperStale(typeEn)) {
				Logger.d(TAG, "\u58c1\u7eb8URL\u9648\u65e7\uff0c\u540e\u53f0\u9759\u9ed8\u5237\u65b0: " + typeEn);
				CategoryPrefetcher.prefetchWallpaper(getActivity().getApplicationContext(), typeEn);
			}
			return;
		}
		String apiUrl = SharePreferenceDataUtil.getSharedStringData(getActivity(), "Api_url", "");
		String baseHost = SharePreferenceDataUtil.getSharedStringData(getActivity(), "BASE_HOST", "");
		String url = Rc4.decry_RC4(apiUrl, PrefKeys.RC4_KEY) + "/api.php/"
				+ Rc4.decry_RC4(baseHost, PrefKeys.RC4_KEY) + "/typepic?type=" + this.typeEn + "&scene=home";
		Logger.d(TAG, "\u8bf7\u6c42\u5206\u7c7b\u58c1\u7eb8: " + url);

		// method 1 = POST
		GsonRequest<TypepicResponse> request = new GsonRequest<TypepicResponse>(1, url,
				TypepicResponse.class, new Response.Listener<TypepicResponse>() {
					@Override
					public void onResponse(TypepicResponse response) {
						if (!isAdded()) {
							return;
						}
						if (response == null) {
							return;
						}
						lastTypePic = response.getTypePic();
						CategoryPrefetcher.cacheWallpaperUrl(typeEn, response.getTypePic());
						applyCategoryWallpaper(lastTypePic);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Logger.e(TAG, "\u8bf7\u6c42\u5206\u7c7b\u58c1\u7eb8\u5931\u8d25: " + error.getMessage());
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<>();
				try {
					String str = AES.encrypt_Aes(SignUtils.decode(PrefKeys.SEED),
							SignUtils.decode(PrefKeys.RC4_KEY), PrefKeys.SEED);
					map.put("data", str);
				} catch (Exception e) {
					Logger.e("\u6355\u83b7\u5f02\u5e38", e);
				}
				map.put("sign", Base64.encodeToString((Utils.strRot13(PrefKeys.SEED)).getBytes(), Base64.DEFAULT));
				String time = GetTimeStamp.timeStamp();
				map.put("time", time);
				map.put("key", Rc4.encry_RC4_string(time, time));
				map.put("os", Integer.toString(Build.VERSION.SDK_INT));
				map.put("type", typeEn);
				return map;
			}
		};
		request.setTag(this);
		request.setCacheTtl(5 * 60 * 1000L, 30 * 60 * 1000L);

		if (mQueue != null) {
			mQueue.add(request);
		}
	}

	/**
	 * Recursively collects every ImageView under view except the loading indicator.
	 */
	private void collectImageViews(View view, List<ImageView> result) {
		if (view instanceof ImageView) {
			// the loading indicator keeps its animation drawable
			if (view != ivCategoryLoading) {
				result.add((ImageView) view);
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for (int i = 0; i < vg.getChildCount(); i++) {
				collectImageViews(vg.getChildAt(i), result);
			}
		}
	}

	/**
	 * Releases images six at a time, spreading the work over several main-thread posts.
	 */
	private void scheduleBatchImageRelease(final List<ImageView> imageList, final int startIndex) {
		// The first batch runs on the next main-loop pass and later batches 24 ms apart. Example:
		// 20 images are handled as 0 to 5, 6 to 11, 12 to 17 and 18 to 19. Each view has its Glide
		// load cleared, then its drawable and background removed.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (imageList == null || startIndex >= imageList.size()) {
					return;
				}

				int endIndex = Math.min(startIndex + 6, imageList.size());
				for (int i = startIndex; i < endIndex; i++) {
					ImageView imageView = imageList.get(i);
					try {
						com.bumptech.glide.Glide.with(imageView).clear(imageView);
					} catch (Exception e) {
						// view may already be detached, ignore
					}
					imageView.setImageDrawable(null);
					imageView.setBackgroundResource(0);
				}

				if (endIndex < imageList.size()) {
					scheduleBatchImageRelease(imageList, endIndex);
				}
			}
		}, startIndex == 0 ? 0 : 24);
	}

	/**
	 * Stops the indicator animation and fades the content from alpha 0 to 1 over 200 ms; the skip
	 * path in applyCategoryData also calls it, so unchanged content reappears with the same short
	 * fade.
	 */
	private void hideCategoryLoading() {
		if (ivCategoryLoading != null) {
			Drawable drawable = ivCategoryLoading.getDrawable();
			if (drawable instanceof AnimationDrawable) {
				((AnimationDrawable) drawable).stop();
			}
			ivCategoryLoading.setVisibility(View.GONE);
		}
		if (llContent != null) {
			llContent.setAlpha(0f);
			llContent.setVisibility(View.VISIBLE);
			llContent.animate().alpha(1f).setDuration(200)
					.setInterpolator(new DecelerateInterpolator()).start();
		}
	}

	/**
	 * Grid cards keep the focus scale; the scroll list calls the three-argument form with false
	 * instead.
	 */
	private FrameLayout createTopicVideoItem(TopicVideo video, boolean tryStyle) {
		return createTopicVideoItem(video, tryStyle, true);
	}

	/**
	 * Builds a topic card. Try style uses the recommend-card layout, whose root takes the clicks
	 * and shows the slide picture. The default style uses the topic-video layout, where the inner
	 * root takes clicks and focus while the returned outer frame contains it. The TopicVideo tag
	 * makes onClick open the video's link.
	 */
	private FrameLayout createTopicVideoItem(TopicVideo video, boolean tryStyle, boolean applyFocusAnim) {
		FrameLayout layout;
		View itemView;
		ImageView ivPic;
		TextView tvTitle;
		if (tryStyle) {
			layout = (FrameLayout) LayoutInflater.from(context).inflate(getRecommendItemLayout(), null);
			itemView = layout;
			ivPic = layout.findViewById(R.id.iv_recommend_pic);
			tvTitle = layout.findViewById(R.id.tv_recommend_title);
		} else {
			layout = (FrameLayout) LayoutInflater.from(context).inflate(getTopicVideoLayout(), null);
			ivPic = layout.findViewById(R.id.iv_topic_video_pic);
			tvTitle = layout.findViewById(R.id.tv_topic_video_title);
			// the inner root carries the click and focus handling
			itemView = layout.findViewById(R.id.fl_topic_video_root);
		}

		itemView.setTag(video);
		itemView.setOnClickListener(this);

		tvTitle.setText(video.getTitle());

		TextView tvSubtitle = tryStyle ? layout.findViewById(R.id.tv_recommend_subtitle) : null;
		if (tvSubtitle != null) {
			tvSubtitle.setVisibility(View.GONE);
			FrameLayout.LayoutParams titleLp = (FrameLayout.LayoutParams) tvTitle.getLayoutParams();
			titleLp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.sm_10);
			tvTitle.setLayoutParams(titleLp);
		}

		TextView tvState = layout.findViewById(tryStyle ? R.id.tv_recommend_state : R.id.tv_topic_video_state);
		if (tvState != null) {
			String state = video.getState() != null ? video.getState() : "";
			if (state.isEmpty()) {
				tvState.setVisibility(View.GONE);
			} else {
				tvState.setText(state);
				tvState.setVisibility(View.VISIBLE);
			}
		}

		TextView tvScore = layout.findViewById(tryStyle ? R.id.tv_recommend_score : R.id.tv_topic_video_score);
		if (tvScore != null) {
			String score = video.getScore() != null ? video.getScore() : "";
			if (score.isEmpty() || "0".equals(score) || "0.0".equals(score)) {
				tvScore.setVisibility(View.GONE);
			} else {
				tvScore.setText(score);
				tvScore.setVisibility(View.VISIBLE);
			}
		}

		// horizontal cards prefer the slide picture, falling back to the regular one
		String pic = tryStyle ? video.getPicSlide() : video.getPic();
		if (pic == null || pic.length() == 0) {
			pic = video.getPic();
		}
		if (tryStyle) {
			TvGlideUtils.loadCategoryHorizontalPoster(context, pic, ivPic);
		} else {
			TvGlideUtils.loadHomeRecommend(context, pic, ivPic, true);
		}

		applyCardFocusAnimation(itemView, 1.05f, applyFocusAnim);

		return layout;
	}

	/**
	 * Builds a recommend card whose root carries its list index as the tag for onClick and scales
	 * to 1.04 on focus. The layout must contain tvTitle and tvState; the subtitle and score views
	 * are optional.
	 */
	private FrameLayout createRecommendItem(RecommendInfo item, int index) {
		FrameLayout itemView = (FrameLayout) LayoutInflater.from(context).inflate(getRecommendItemLayout(), null);
		itemView.setTag(index);
		itemView.setOnClickListener(this);

		ImageView ivPic = itemView.findViewById(R.id.iv_recommend_pic);
		TextView tvTitle = itemView.findViewById(R.id.tv_recommend_title);
		TextView tvState = itemView.findViewById(R.id.tv_recommend_state);
		TextView tvSubtitle = itemView.findViewById(R.id.tv_recommend_subtitle);
		TextView tvScore = itemView.findViewById(R.id.tv_recommend_score);

		tvTitle.setText(item.getTjinfo());

		if (item.getState() != null && item.getState().length() > 0) {
			tvState.setText(item.getState());
			tvState.setVisibility(View.VISIBLE);
		} else {
			tvState.setVisibility(View.GONE);
		}

		// subtitle is hidden, the title moves down to the bottom margin
		if (tvSubtitle != null) {
			tvSubtitle.setVisibility(View.GONE);
			FrameLayout.LayoutParams titleLp = (FrameLayout.LayoutParams) tvTitle.getLayoutParams();
			titleLp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.sm_10);
			tvTitle.setLayoutParams(titleLp);
		}

		// score hidden when empty or zero
		if (tvScore != null) {
			String score = item.getScore() != null ? item.getScore() : "";
			if (score.isEmpty() || "0".equals(score) || "0.0".equals(score)) {
				tvScore.setVisibility(View.GONE);
			} else {
				tvScore.setText(score);
				tvScore.setVisibility(View.VISIBLE);
			}
		}

		TvGlideUtils.loadCategoryHorizontalPoster(context, item.getTjpicur(), ivPic);

		applyCardFocusAnimation(itemView, 1.04f);

		return itemView;
	}

	private void applyCardFocusAnimation(View itemView, final float focusScale) {
		applyCardFocusAnimation(itemView, focusScale, true);
	}

	/**
	 * Installs focus and key handling on a card. On focus, it applies the optional scale and title
	 * shadow, the shared light title background, dark title text and the try-see badge. It then
	 * scrolls vertically into view, scrolls back up if the card is above the scroll position, and
	 * scrolls the row horizontally. Views missing from a layout are found as null and skipped.
	 */
	private void applyCardFocusAnimation(final View itemView, final float focusScale, final boolean useTranslationZ) {
		final TextView titleView = itemView.findViewById(R.id.tv_topic_video_title);
		final ImageView trySeeIndicator = itemView.findViewById(R.id.iv_topic_video_trysee);

		final View titleArea = itemView.findViewById(R.id.fl_topic_video_title_area);
		itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (useTranslationZ) {
						com.cyrano.tvlauncher.utils.FocusAnimationUtil.scaleToFocus(v, focusScale, true);
						updateTitleShadow(v, true);
					}
					if (titleArea != null && focusTitleBg != null) {
						titleArea.setBackgroundDrawable(focusTitleBg);
					}
					if (titleView != null) {
						titleView.setTextColor(0xFF222222);
					}
					if (trySeeIndicator != null) {
						trySeeIndicator.setVisibility(View.VISIBLE);
					}
					scrollToFocusVisible(v);
					scrollToTopIfNeeded(v);
					scrollHorizontalToFocusVisible(v);
				} else {
					if (useTranslationZ) {
						com.cyrano.tvlauncher.utils.FocusAnimationUtil.scaleToNormal(v, true);
						updateTitleShadow(v, false);
					}
					if (titleArea != null) {
						titleArea.setBackgroundResource(R.drawable.bg_topic_video_title_default);
					}
					if (titleView != null) {
						titleView.setTextColor(0xFFE0E0E0);
					}
					if (trySeeIndicator != null) {
						trySeeIndicator.setVisibility(View.GONE);
					}
				}
			}
		});

		// D-pad keys are left to the framework while a focusable target exists in that direction
		// inside the page. At an edge, UP moves to the nearest focusable view above (only while
		// the recommend area is visible) or else to this category's button in the activity's bar.
		// Any other blocked key plays the boundary animation and is consumed, so focus stays on
		// the card.
		itemView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() != KeyEvent.ACTION_DOWN) {
					return false;
				}
				int direction = -1;
				int navAction = -1;
				if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
					direction = View.FOCUS_UP;
					navAction = NavButtonManager.BOUNDARY_UP;
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
					direction = View.FOCUS_DOWN;
					navAction = NavButtonManager.BOUNDARY_DOWN;
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
					direction = View.FOCUS_LEFT;
					navAction = NavButtonManager.BOUNDARY_LEFT;
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
					direction = View.FOCUS_RIGHT;
					navAction = NavButtonManager.BOUNDARY_RIGHT;
				} else {
					return false;
				}

				final boolean hasFocusable = hasFocusableInDirection(v, direction);
				if (hasFocusable) {
					return false;
				}

				if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
					if (flRecommendContainer != null && flRecommendContainer.getVisibility() == View.VISIBLE
							&& flRecommendContainer.getChildCount() > 0) {
						View closestAbove = findClosestFocusableAbove(v);
						if (closestAbove != null) {
							closestAbove.requestFocus();
							return true;
						}
					}
					View categoryButton = findCategoryButton();
					if (categoryButton != null) {
						categoryButton.requestFocus();
						return true;
					}
				}

				if (getActivity() != null) {
					NavButtonManager.triggerBoundaryAnimation(getActivity(), v, navAction);
				}
				return true;
			}
		});
	}

	/**
	 * Strengthens the shadow under a recommend-layout title on focus and restores the lighter
	 * shadow on blur; cards without that title view are unaffected.
	 */
	private void updateTitleShadow(View itemView, boolean isFocused) {
		View titleView = itemView.findViewById(R.id.tv_recommend_title);
		if (titleView instanceof TextView) {
			TextView tv = (TextView) titleView;
			if (isFocused) {
				tv.setShadowLayer(6, 0, 0, 0xDD000000);
			} else {
				tv.setShadowLayer(2, 0, 1, 0x80000000);
			}
		}
	}

	/**
	 * Finds this category's button in the activity's category navigation bar.
	 */
	private View findCategoryButton() {
		if (getActivity() == null || typeEn == null) {
			return null;
		}
		ViewGroup navContainer = (ViewGroup) getActivity().findViewById(R.id.ll_category_container);
		if (navContainer == null) {
			return null;
		}
		for (int i = 0; i < navContainer.getChildCount(); i++) {
			View child = navContainer.getChildAt(i);
			if (child == null || child.getVisibility() != View.VISIBLE) {
				continue;
			}
			Object tagEn = child.getTag(R.id.tag_type_en);
			// Matches on the tag_type_en tag among visible buttons only; returns null when none
			// match.
			if (tagEn != null && tagEn.equals(typeEn)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Returns the focusable view in the scroll content whose bottom is closest above the given view.
	 */
	private View findClosestFocusableAbove(View currentView) {
		if (svContent == null || currentView == null) {
			return null;
		}

		ArrayList<View> focusableViews = new ArrayList<View>();
		svContent.addFocusables(focusableViews, View.FOCUS_UP);

		int[] currentLocation = new int[2];
		currentView.getLocationOnScreen(currentLocation);
		int currentTop = currentLocation[1];

		View closestView = null;
		int minDistance = Integer.MAX_VALUE;

		for (int i = 0; i < focusableViews.size(); i++) {
			View v = focusableViews.get(i);
			if (v == currentView)
				continue;
			if (!v.isFocusable() || v.getVisibility() != View.VISIBLE)
				continue;

			int[] location = new int[2];
			v.getLocationOnScreen(location);
			int vBottom = location[1] + v.getHeight();

			// Only views whose bottom is at or above the current top count, and the one with the
			// smallest gap wins; on a tie the earlier view in focusables order is kept. Example:
			// bottoms at 300 and 350 with currentTop 360 pick the view ending at 350.
			if (vBottom <= currentTop) {
				int dist = currentTop - vBottom;
				if (dist < minDistance) {
					minDistance = dist;
					closestView = v;
				}
			}
		}

		return closestView;
	}

	/**
	 * Cancels requests before releaseResources clears the view references, so no listener renders
	 * into cleared fields.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mQueue != null) {
			mQueue.cancelAll(this);
		}
		releaseResources();
	}

	/**
	 * Fallback card buttons scroll into view on focus without scaling. They follow the same edge
	 * rule as cards, minus the UP case: a D-pad key with no focusable target in that direction
	 * plays the boundary animation and is consumed.
	 */
	private void setupFallbackButtonFocus(final View button, final View fallbackView) {
		button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					scrollToFocusVisible(v);
					scrollToTopIfNeeded(v);
				}
			}
		});

		button.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() != KeyEvent.ACTION_DOWN) {
					return false;
				}

				int direction = -1;
				int navAction = -1;
				if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
					direction = View.FOCUS_UP;
					navAction = NavButtonManager.BOUNDARY_UP;
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
					direction = View.FOCUS_DOWN;
					navAction = NavButtonManager.BOUNDARY_DOWN;
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
					direction = View.FOCUS_LEFT;
					navAction = NavButtonManager.BOUNDARY_LEFT;
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
					direction = View.FOCUS_RIGHT;
					navAction = NavButtonManager.BOUNDARY_RIGHT;
				} else {
					return false;
				}

				if (hasFocusableInDirection(v, direction)) {
					return false;
				}

				if (getActivity() != null) {
					NavButtonManager.triggerBoundaryAnimation(getActivity(), v, navAction);
				}
				return true;
			}
		});
	}
}
