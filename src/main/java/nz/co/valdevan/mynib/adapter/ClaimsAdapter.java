/*
 * Displays a list of health claims as an expandable list, with one group row and exactly one child
 * row per claim. Each row is filled from the same claim in the list. The group row shows the date,
 * type, status and amount, and its look changes with the expanded state. The child row shows the
 * customer, number and description, plus an advice document link that is in one of four states:
 * download, downloading with progress, open, or not found. The fields currentTextView and
 * currentChildHolder track the last clicked advice row, so the download callbacks and
 * retryDownload all act on that single row.
 */
package nz.co.valdevan.mynib.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.util.List;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.data.api.ApiServiceV1;
import nz.co.valdevan.mynib.data.model.BaseDocument;
import nz.co.valdevan.mynib.data.model.ClaimCommunication;
import nz.co.valdevan.mynib.data.model.HealthClaim;
import nz.co.valdevan.mynib.data.model.OAuthToken;
import nz.co.valdevan.mynib.data.repo.IDocumentDownloadListener;
import nz.co.valdevan.mynib.enums.ContentType;
import nz.co.valdevan.mynib.util.AppSession;
import nz.co.valdevan.mynib.util.AppUtils;
import nz.co.valdevan.mynib.util.DocumentFiles;
import nz.co.valdevan.mynib.util.TokenStore;

public class ClaimsAdapter extends BaseExpandableListAdapter implements IDocumentDownloadListener {

    private List<HealthClaim> claims;
    private Context context;
    /**
     * The advice view that was clicked last. Its tag holds the ClaimCommunication, so
     * retryDownload and onDownloadFailed read the advice and write the status through it.
     */
    private TextView currentTextView;
    /**
     * Holder of the row whose download was started most recently. Only one row is tracked at a
     * time; a newer download click replaces it, and the progress and completion callbacks update
     * whatever holder is stored here.
     */
    ChildViewHolder currentChildHolder;

    public ClaimsAdapter(Context context, List<HealthClaim> claims) {
        this.claims = claims;
        this.context = context;
    }

    /**
     * Starts the download with the stored OAuth token and this adapter as the listener. It then
     * removes the click listener so the row can't be clicked again during the download, and shows
     * the progress bar at 0. It depends on currentChildHolder having already been set by the click
     * handler in setDownloadAction.
     */
    private void downloadAdvice(ClaimCommunication advice) {
        OAuthToken token = TokenStore.getToken(context);
        ApiServiceV1.getInstance().downloadDocument(this, advice, null, token, context);
        currentChildHolder.adviceValue.setOnClickListener(null);
        setProgress(currentChildHolder, 0);
    }

    /**
     * Opens a file that was downloaded earlier; it does nothing when DocumentFiles finds no file
     * for the name.
     */
    private void openDocument(String fileName) {
        File documentFile = DocumentFiles.getFile(context, fileName);

        if (documentFile != null) {
            AppUtils.openFile(context, documentFile);
        }
    }

    /**
     * The holder is captured by the listener, so the click knows which row's views to update even
     * after the list scrolls.
     */
    private void setDownloadAction(ChildViewHolder holders) {
        holders.adviceValue.setText(context.getString(R.string.advice_download));
        holders.adviceValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The view and holder are stored before the permission check, so if a permission
                // request is made instead of a download, retryDownload can still find the advice
                // later through the stored view's tag.
                currentTextView = (TextView) view;
                currentChildHolder = holders;
                ClaimCommunication advice = (ClaimCommunication) view.getTag();
                boolean hasPermission = AppSession.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (!hasPermission) {
                    // The storage permission is requested with request code 1 and no download
                    // starts here; the download begins only on a click made while the permission
                    // is granted, or through retryDownload.
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {
                    downloadAdvice(advice);
                }
            }
        });
    }

    /**
     * Swaps the progress bar back for the arrow and relabels the row as "open". The click handler
     * rebuilds the file name from the view's tag at click time, instead of capturing it, because
     * the view may have been rebound to another claim by then.
     */
    private void setOpenAction(ChildViewHolder holders) {
        if (holders != null) {
            holders.adviceProgressBar.setVisibility(View.GONE);
            holders.adviceArrow.setVisibility(View.VISIBLE);
            holders.adviceValue.setText(context.getString(R.string.advice_open));
            holders.adviceValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    currentTextView = (TextView) view;
                    ClaimCommunication advice = (ClaimCommunication) view.getTag();
                    String fileName = DocumentFiles.getFileName(advice.getContentUrl(), advice.getContentType());
                    openDocument(fileName);
                }
            });
        }
    }

    /**
     * Greys the text and arrow and removes the click listener so the row does nothing when
     * clicked. getChildView restores the text colour and clears the arrow on the next bind, so a
     * recycled row does not stay grey.
     */
    private void setNotFoundState(ChildViewHolder holders) {
        holders.adviceValue.setText(context.getString(R.string.advice_not_found));
        holders.adviceValue.setTextColor(context.getResources().getColor(R.color.grey_5));
        holders.adviceArrow.setImageResource(R.drawable.download_advice_grey);
        holders.adviceValue.setOnClickListener(null);
    }

    /**
     * Hides the arrow and shows the progress bar in its place; progress is a percentage from 0 to
     * 100.
     */
    private void setProgress(ChildViewHolder holders, int progress) {
        holders.adviceArrow.setVisibility(View.GONE);
        holders.adviceProgressBar.setVisibility(View.VISIBLE);
        holders.adviceProgressBar.setProgress(progress);
    }

    @Override
    public void onDownloadComplete(File file, BaseDocument document, Object tag) {
        setOpenAction(currentChildHolder);
        if (document.getContentType().equals(ContentType.APPLICATION_PDF.toString())) {
            AppUtils.openFile(context, file);
        }
    }

    @Override
    public void onDownloadFailed(String error, BaseDocument document, Object tag) {
        currentTextView.setText(String.format("Error downloading. Try again."));
    }

    @Override
    public void onDownloadProgress(long totalBytes, long bytesRead, Object tag) {
        // The read fraction is turned into a whole percentage rounded down: for example, 512 of
        // 2048 bytes gives 0.25, which becomes 25.
        double downloadProgress = (double) bytesRead / (double) totalBytes;
        int percentageProgress = (int) Math.floor(downloadProgress * 100);
        setProgress(currentChildHolder, percentageProgress);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return groupPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        ChildViewHolder holders;
        // A new view is inflated only when there is none to reuse; its view lookups and typefaces
        // are stored once in a ChildViewHolder kept in the view's tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.part_recent_claim_list_item, parent, false);

            holders = new ChildViewHolder();
            holders.progressBar = (ProgressBar) convertView.findViewById(R.id.recent_claim_item_progress_bar);
            holders.valuesLayout = (LinearLayout) convertView.findViewById(R.id.recent_claim_item_values);
            holders.customerLabel = (TextView) convertView.findViewById(R.id.recent_claim_item_customer_label);
            holders.customerValue = (TextView) convertView.findViewById(R.id.recent_claim_item_customer_value);
            holders.numberLabel = (TextView) convertView.findViewById(R.id.recent_claim_item_number_label);
            holders.numberValue = (TextView) convertView.findViewById(R.id.recent_claim_item_number_value);
            holders.descriptionLabel = (TextView) convertView.findViewById(R.id.recent_claim_item_description_label);
            holders.descriptionValue = (TextView) convertView.findViewById(R.id.recent_claim_item_description_value);
            holders.adviceLabel = (TextView) convertView.findViewById(R.id.recent_claim_item_advice_label);
            holders.adviceValue = (TextView) convertView.findViewById(R.id.recent_claim_item_advice_value);
            holders.adviceArrow = (ImageView) convertView.findViewById(R.id.recent_claim_item_advice_arrow);
            holders.adviceProgressBar = (ProgressBar) convertView.findViewById(R.id.recent_claim_advice_progress_bar);

            holders.customerLabel.setTypeface(App.regularTypeface);
            holders.customerValue.setTypeface(App.lightTypeface);
            holders.numberLabel.setTypeface(App.regularTypeface);
            holders.numberValue.setTypeface(App.lightTypeface);
            holders.descriptionLabel.setTypeface(App.regularTypeface);
            holders.descriptionValue.setTypeface(App.lightTypeface);
            holders.adviceLabel.setTypeface(App.regularTypeface);
            holders.adviceValue.setTypeface(App.lightTypeface);

            convertView.setTag(holders);
        } else {
            holders = (ChildViewHolder) convertView.getTag();
        }

        HealthClaim claim = getChild(groupPosition, childPosition);
        if (claim != null) {

            // A null communications list means the claim's communications haven't been filled in
            // yet, so a loading bar is shown instead of the values.
            if (claim.getClaimCommunications() == null) {
                holders.progressBar.setVisibility(View.VISIBLE);
                holders.valuesLayout.setVisibility(View.GONE);
            }
            else {
                holders.progressBar.setVisibility(View.GONE);
                holders.valuesLayout.setVisibility(View.VISIBLE);

                holders.customerValue.setText(AppUtils.valueOrDefault(claim.getInsuredSummary(), ""));
                holders.numberValue.setText(AppUtils.valueOrDefault(claim.getNumber(), ""));
                holders.descriptionValue.setText(AppUtils.valueOrDefault(claim.getDescription(), ""));
                // The advice colour and arrow are reset on every bind, because a recycled view may
                // still carry the grey state set by setNotFoundState.
                holders.adviceValue.setTextColor(holders.adviceLabel.getTextColors());
                holders.adviceArrow.setImageDrawable(null);

                if (claim.getClaimCommunications().size() == 0) {
                    setNotFoundState(holders);
                } else {
                    ClaimCommunication adviceCommunication = null;
                    List<ClaimCommunication> claimAdviceCommunications = claim.getClaimCommunications();

                    // When several communications have the type "ClaimAdvice", the last one wins:
                    // for [ClaimAdvice A, Other, ClaimAdvice B], B is used.
                    for (ClaimCommunication communication : claimAdviceCommunications) {
                        if (communication.getCommunicationType() != null) {
                            if (communication.getCommunicationType().equals("ClaimAdvice")) {
                                adviceCommunication = communication;
                            }
                        }
                    }

                    if (adviceCommunication != null) {
                        // Set tag to access object in click listener
                        if (holders.adviceValue != null) {
                            holders.adviceValue.setTag(adviceCommunication);

                            // If no file name can be built for the advice, the row shows "not
                            // found". If a file with that name already exists locally, the row
                            // offers "open"; otherwise it offers "download".
                            String fileName = DocumentFiles.getFileName(adviceCommunication.getContentUrl(), adviceCommunication.getContentType());
                            if (fileName != null) {
                                boolean fileExists = DocumentFiles.exists(context, fileName);
                                if (fileExists) {
                                    setOpenAction(holders);
                                } else {
                                    setDownloadAction(holders);
                                }
                            } else {
                                setNotFoundState(holders);
                            }
                        }
                    } else {
                        setNotFoundState(holders);
                    }
                }
            }
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Overridden to force one item per group
        return 1;
    }

    @Override
    public HealthClaim getChild(int groupPosition, int childPosition) {
        // The group and its single child both map to the same claim at groupPosition.
        return claims.get(groupPosition);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public int getGroupCount() {
        return claims.size();
    }

    @Override
    public HealthClaim getGroup(int groupPosition) {
        return claims.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        GroupViewHolder holders;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.part_recent_claim_list_group, parent, false);

            holders = new GroupViewHolder();
            holders.date = (TextView) convertView.findViewById(R.id.recent_claim_group_date);
            holders.type = (TextView) convertView.findViewById(R.id.recent_claim_group_type);
            holders.statusLabel = (TextView) convertView.findViewById(R.id.recent_claim_group_status_label);
            holders.amountLabel = (TextView) convertView.findViewById(R.id.recent_claim_group_amount_label);
            holders.statusValue = (TextView) convertView.findViewById(R.id.recent_claim_group_status_value);
            holders.amountValue = (TextView) convertView.findViewById(R.id.recent_claim_group_amount_value);
            holders.indicator = (ImageView) convertView.findViewById(R.id.claim_group_indicator);

            holders.date.setTypeface(App.regularTypeface);
            holders.type.setTypeface(App.lightTypeface);
            holders.statusLabel.setTypeface(App.lightTypeface);
            holders.amountLabel.setTypeface(App.lightTypeface);
            holders.statusValue.setTypeface(App.regularTypeface);
            holders.amountValue.setTypeface(App.boldTypeface);

            convertView.setTag(holders);
        } else {
            holders = (GroupViewHolder) convertView.getTag();
        }

        // The padding is saved first and restored after the background is changed, because setting
        // a background drawable can replace the view's padding with the drawable's own.
        int l = convertView.getPaddingLeft();
        int t = convertView.getPaddingTop();
        int r = convertView.getPaddingRight();
        int b = convertView.getPaddingBottom();

        // An expanded group gets a colour background and an up indicator; a collapsed group gets a
        // drawable background and a down indicator.
        if (isExpanded) {
            convertView.setBackgroundResource(R.color.expandable_list_background);
            holders.indicator.setImageResource(R.drawable.grey_up_expand);
        } else {
            convertView.setBackgroundResource(R.drawable.expandable_list_background);
            holders.indicator.setImageResource(R.drawable.grey_down_expand);
        }

        convertView.setPadding(l, t, r, b);

        HealthClaim claim = getGroup(groupPosition);
        if (claim != null) {
            // The status text comes from claim.getStatus(), so it expects every claim to have a
            // status object.
            holders.date.setText(AppUtils.formatDate(claim.getLastStatusUpdateDate()));
            holders.type.setText(String.format("Type: %s", claim.getType()));
            holders.statusValue.setText(AppUtils.valueOrDefault(claim.getStatus().getCodeForUI(),""));
            holders.amountValue.setText(AppUtils.formatAmount(claim.getAmountForRecentClaim()));
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // IDs are plain positions, so they change whenever the claims list changes order or size.
        return false;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    static class GroupViewHolder {
        TextView date;
        TextView type;
        TextView statusLabel;
        TextView amountLabel;
        TextView statusValue;
        TextView amountValue;
        ImageView indicator;
    }

    static class ChildViewHolder {
        ProgressBar progressBar;
        LinearLayout valuesLayout;
        TextView customerLabel;
        TextView customerValue;
        TextView numberLabel;
        TextView numberValue;
        TextView descriptionLabel;
        TextView descriptionValue;
        TextView adviceLabel;
        TextView adviceValue;
        ImageView adviceArrow;
        ProgressBar adviceProgressBar;
    }

    /**
     * Restarts the download for the advice stored on the last clicked view. It does nothing if no
     * advice row has been clicked yet, and it relies on currentChildHolder for the progress
     * display.
     */
    public void retryDownload() {
        if (currentTextView != null) {
            ClaimCommunication advice = (ClaimCommunication) currentTextView.getTag();
            downloadAdvice(advice);
        }
    }
}
