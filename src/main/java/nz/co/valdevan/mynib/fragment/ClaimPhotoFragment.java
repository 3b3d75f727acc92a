package nz.co.valdevan.mynib.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.data.model.ClaimDocument;
import nz.co.valdevan.mynib.util.AppUtils;
import nz.co.valdevan.mynib.util.ImageFileUtils;

/**
 * Display a page showing the user's claim photo
 */
public class ClaimPhotoFragment extends Fragment {

  /**
   * document and listener are set only through setDocument, which must be called before the
   * fragment resumes. The click handlers and the PDF branch use them without null checks.
   */
  private ClaimDocument document;
  private ImageView photoView;
  private ImageView removeButton;
  private boolean isPdf = false;
  private LinearLayout pdfLayout;
  private TextSelectionListener listener;
  private TextView filenameText;

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Private Methods
  ////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Set the photo file selected and show the view
   */
  private void updateView() {
    // The PDF branch checks neither its views nor the document. markAsPdf therefore only works
    // together with setDocument, and only after onCreateView has run.
    if (isPdf) {
      pdfLayout.setVisibility(View.VISIBLE);
      photoView.setVisibility(View.GONE);

      filenameText.setText(document.getFilename());
    } else if (photoView != null && document!=null) {
      pdfLayout.setVisibility(View.GONE);
      photoView.setVisibility(View.VISIBLE);

      // Load the photo; only show it if it could be loaded
      Bitmap bitmap = ImageFileUtils.loadBitmap(document.getPhotoPath());
      // If the file cannot be decoded, the photo view stays visible but empty and keeps its layout
      // height.
      if (bitmap != null) {
        photoView.setImageBitmap(bitmap);

        // Set the image view height
        int imageHeight = AppUtils.dpToPx(getActivity(), 220);
        photoView.getLayoutParams().height = imageHeight;
      }
    }
  }

  /**
   * Add event handlers to listen for user events
   */
  private void bindListeners() {

    if (photoView != null) {

      photoView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          // A tap on the photo passes the file path, not the document, so listeners get a String
          // here.
          listener.onTextSelected(document.getPhotoPath());
        }
      });
    }

    if (removeButton != null) {

      removeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          // The remove button reports the whole document and leaves the removal to the listener.
          listener.onDocumentSelected(document);
        }
      });
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Life-cycle
  ////////////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public void onResume() {
    // This runs on every resume. setOnClickListener replaces earlier handlers, so repeated resumes
    // do not stack them.
    super.onResume();

    // Show the photo files
    updateView();

    // Add event handlers to listen for user events
    bindListeners();
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Public Methods
  ////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Mark the fragment as being a PDF fragment, hiding certain views
   */
  public void markAsPdf() {
    // This only sets the flag, and nothing clears it again. It takes effect at the next
    // updateView, which runs in onResume.
    isPdf = true;
  }

  /**
   * Set the document shown by this page
   * @param document related to this fragment
   * @param listener to broadcast events
   */
  public void setDocument(ClaimDocument document, TextSelectionListener listener) {
    this.document = document;
    this.listener = listener;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Overridden Methods
  ////////////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Inflate the layout
    ViewGroup view = (ViewGroup) inflater.inflate(R.layout.part_claim_photo_page, container, false);

    // Attach Views
    photoView = (ImageView) view.findViewById(R.id.claim_photo_viewPager_image);
    // These views are bound only here, so updateView and bindListeners depend on onCreateView
    // having run first.
    removeButton = (ImageView) view.findViewById(R.id.claim_photo_viewPager_remove);
    filenameText = (TextView) view.findViewById(R.id.claim_photo_viewPager_text);
    pdfLayout = (LinearLayout) view.findViewById(R.id.pdf_view_layout);

    return view;
  }
}
