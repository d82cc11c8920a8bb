/*
 * Panel that renders one Content item into child views it finds at runtime by resource name. The
 * first showContent call binds those views once; later calls redraw only when the content id
 * changes. On the UI thread it fills the title, description, image, website, price/buy area and
 * six contact rows, hiding any part whose data is blank. Each click handler first reports to the
 * optional tracking interface and then starts an Intent through the stored context, which must be
 * an Activity.
 */
package com.bradavan.cms.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradavan.cms.IUserInteractionTrakerInterface;
import com.bradavan.cms.models.Content;
import com.squareup.picasso.Picasso;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.NumberFormat;
import java.util.Locale;

public class InfoContentLayout extends RelativeLayout {

    /**
     * Used for resource-name lookups and startActivity, and cast to Activity in showContent, so
     * views built from a non-Activity context cannot render content.
     */
    private Context _context;

    private TextView _title;
    private TextView _description;
    private DynamicImageView _oneImage;
    private TextView _webSite;
    private TextView _descriptionTwo;
    private RelativeLayout _webSiteContainer;
    private Content _currentContent;
    private LinearLayout _buyButtonLayout;
    private TextView _price;
    private TextView _buy;
    private ICloseInfoContentListener _closeInfoContentListener;

    /**
     * Set only after every lookup in instantiateView finishes, so a lookup that throws leaves it
     * false and the lookups run again on the next showContent.
     */
    private boolean _instantiated = false;

    private RelativeLayout _contactYoutubeLayout;
    private TextView _contactYoutubeTitle;
    private TextView _contactYoutubeDescription;

    private RelativeLayout _contactWebSiteLayout;
    private TextView _contactWebSiteTitle;
    private TextView _contactWebSiteDescription;

    private RelativeLayout _contactEmailLayout;
    private TextView _contactEmailTitle;
    private TextView _contactEmailDescription;

    private RelativeLayout _contactCoordLayout;
    private TextView _contactCoordTitle;
    private TextView _contactCoordDescription;

    private RelativeLayout _contactPhoneLayout;
    private TextView _contactPhoneTitle;
    private TextView _contactPhoneDescription;

    private RelativeLayout _contactAttachmentLayout;
    private TextView _contactAttachmentTitle;
    private TextView _contactAttachmentDescription;

    /**
     * Optional; every click handler checks it for null before reporting, so tracking can be left
     * unset.
     */
    IUserInteractionTrakerInterface _trackingInterface= null;

    public InfoContentLayout(Context context) {
        super(context);
        _context = context;
    }

    public InfoContentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
    }

    public InfoContentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _context = context;
    }

    public void SetTrackingInterface(IUserInteractionTrakerInterface trackingInterface){
        _trackingInterface = trackingInterface;
    }

    /**
     * Ids are resolved by name in the context's package rather than through generated constants,
     * so the inflated layout must define every name used here. getIdentifier returns 0 for an
     * unknown name, which normally leaves that field null. Because it runs lazily from
     * showContent, the children must already be inflated by then.
     */
    private void instantiateView() {
        _title = findViewById(getResources().getIdentifier("title", "id", _context.getPackageName()));
        _description = findViewById(getResources().getIdentifier("description", "id", _context.getPackageName()));
        _descriptionTwo = findViewById(getResources().getIdentifier("description_two", "id", _context.getPackageName()));
        _webSite = findViewById(getResources().getIdentifier("web_site", "id", _context.getPackageName()));
        _webSiteContainer  = findViewById(getResources().getIdentifier("web_site_container", "id", _context.getPackageName()));
        _oneImage = findViewById(getResources().getIdentifier("only_one_image", "id", _context.getPackageName()));

        _buyButtonLayout = findViewById(getResources().getIdentifier("buy_button_layout", "id", _context.getPackageName()));
        _price = findViewById(getResources().getIdentifier("price", "id", _context.getPackageName()));
        _buy= findViewById(getResources().getIdentifier("buy", "id", _context.getPackageName()));

        ImageView closeButton = findViewById(getResources().getIdentifier("close_icon", "id", _context.getPackageName()));
        // The listener reads the field at click time, so setCloseInfoContentListener may be called
        // before or after the views are bound.
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_closeInfoContentListener != null)
                    _closeInfoContentListener.onCloseButtonClicked();
            }
        });

        _contactYoutubeLayout = findViewById(getResources().getIdentifier("contact_youtube_layout", "id", _context.getPackageName()));
        _contactYoutubeTitle= findViewById(getResources().getIdentifier("contact_youtube_title", "id", _context.getPackageName()));
        _contactYoutubeDescription= findViewById(getResources().getIdentifier("contact_youtube_description", "id", _context.getPackageName()));

        _contactWebSiteLayout = findViewById(getResources().getIdentifier("contact_website_layout", "id", _context.getPackageName()));
        _contactWebSiteTitle= findViewById(getResources().getIdentifier("contact_website_title", "id", _context.getPackageName()));
        _contactWebSiteDescription= findViewById(getResources().getIdentifier("contact_website_description", "id", _context.getPackageName()));

        _contactEmailLayout = findViewById(getResources().getIdentifier("contact_email_layout", "id", _context.getPackageName()));
        _contactEmailTitle= findViewById(getResources().getIdentifier("contact_email_title", "id", _context.getPackageName()));
        _contactEmailDescription= findViewById(getResources().getIdentifier("contact_email_description", "id", _context.getPackageName()));

        _contactCoordLayout = findViewById(getResources().getIdentifier("contact_coord_layout", "id", _context.getPackageName()));
        _contactCoordTitle= findViewById(getResources().getIdentifier("contact_coord_title", "id", _context.getPackageName()));
        _contactCoordDescription= findViewById(getResources().getIdentifier("contact_coord_description", "id", _context.getPackageName()));

        _contactPhoneLayout = findViewById(getResources().getIdentifier("contact_phone_layout", "id", _context.getPackageName()));
        _contactPhoneTitle= findViewById(getResources().getIdentifier("contact_phone_title", "id", _context.getPackageName()));
        _contactPhoneDescription= findViewById(getResources().getIdentifier("contact_phone_description", "id", _context.getPackageName()));

        _contactAttachmentLayout = findViewById(getResources().getIdentifier("contact_attachment_layout", "id", _context.getPackageName()));
        _contactAttachmentTitle= findViewById(getResources().getIdentifier("contact_attachment_title", "id", _context.getPackageName()));
        _contactAttachmentDescription= findViewById(getResources().getIdentifier("contact_attachment_description", "id", _context.getPackageName()));

        _instantiated = true;
    }

    public void showContent(Content content) {
        try {
            // Redraws only for new content: showing id 5 and then calling again with id 5 does
            // nothing, even if its fields changed, while a call with id 7 redraws.
            if (_currentContent == null|| _currentContent.getId() != content.getId()) {
                if (!_instantiated) {
                    instantiateView();
                }
                // Assigned before the runnable is posted, and the runnable and the click handlers
                // read the field when they run. A later showContent that lands before they run
                // makes them use the newer content.
                _currentContent = content;

                ((Activity) _context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // A value counts as missing when it is null, empty, or only whitespace,
                        // because the check is repeated on the trimmed string. The same pattern
                        // guards every field below.
                        if (!isNullOrEmpty(_currentContent.getWebUrl()) && !isNullOrEmpty(_currentContent.getWebUrl().trim()))
                        {
                            String domainName = getDomainName(_currentContent.getWebUrl().trim());
                            if (domainName == null) {
                                domainName = _currentContent.getWebUrl().trim();
                            }
                            _webSite.setText(domainName);
                            _webSite.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (_trackingInterface!=null){
                                        _trackingInterface.OnContactWebsite(_currentContent.getWebUrl());
                                    }
                                    // Opens the untrimmed URL, not the trimmed text shown.
                                    openUrlInBrowser(_currentContent.getWebUrl());
                                }
                            });
                        } else {
                            _webSite.setText(" ");
                            // The last content's listener would open this content's missing URL.
                            _webSite.setOnClickListener(null);
                        }

                        if (isNullOrEmpty(_currentContent.getTitle()) || isNullOrEmpty(_currentContent.getTitle().trim())) {
                            // INVISIBLE rather than GONE keeps the title's space in the layout.
                            _title.setVisibility(View.INVISIBLE);
                        } else {
                            _title.setVisibility(View.VISIBLE);
                            _title.setText(_currentContent.getTitle().trim(), TextView.BufferType.NORMAL);
                        }

                        if (isNullOrEmpty(_currentContent.getDescr()) || isNullOrEmpty(_currentContent.getDescr().trim())) {
                            // description_two never gets text here; it is INVISIBLE when the
                            // description is blank and GONE otherwise.
                            _description.setVisibility(View.INVISIBLE);
                            _descriptionTwo.setVisibility(View.INVISIBLE);
                        } else {
                            _descriptionTwo.setVisibility(View.GONE);
                            _description.setVisibility(View.VISIBLE);
                            _description.setText(_currentContent.getDescr().trim(), TextView.BufferType.NORMAL);

                        }

                        if (!isNullOrEmpty(_currentContent.getImageUrl()) && !isNullOrEmpty(_currentContent.getImageUrl().trim())) {
                            _oneImage.setVisibility(View.VISIBLE);
                            String url = _currentContent.getImageUrl();
                            //force https on image
                            url = url.replaceFirst("^(http[s]?)", "https");
                            // Picasso loads the image asynchronously into the view.
                            Picasso.get().load(url).into(_oneImage);
                        } else {
                            _oneImage.setVisibility(View.GONE);
                        }

                        // The buy area is hidden only when there is no shop URL and the price is
                        // 0. A price alone shows a static label, and a URL shows the tappable buy
                        // button.
                        if ((isNullOrEmpty(_currentContent.getECommerceUrl()) || isNullOrEmpty(_currentContent.getECommerceUrl().trim())) && _currentContent.getPrice() == 0) {
                            _buyButtonLayout.setVisibility(View.INVISIBLE);
                        } else {
                            _buyButtonLayout.setVisibility(View.VISIBLE);
                            if (isNullOrEmpty(_currentContent.getECommerceUrl()) || isNullOrEmpty(_currentContent.getECommerceUrl().trim())) {
                                if (_currentContent.getPrice() != 0) {
                                    // The listener is cleared so a previous item's shop link is
                                    // not reused when the area is tapped.
                                    _buyButtonLayout.setOnClickListener(null);
                                    _price.setVisibility(View.VISIBLE);
                                    _buy.setVisibility(View.GONE);
                                    // The Italian grouping and decimal separators format 1234.5 as
                                    // "1.234,5", shown as "1.234,5 €".
                                    NumberFormat nf = NumberFormat.getNumberInstance(Locale.ITALIAN);
                                    String formatted = nf.format(_currentContent.getPrice());
                                    _price.setText(formatted.trim() + " \u20AC");
                                }
                            } else {
                                if (_currentContent.getPrice() == 0) {
                                    // Only the text is cleared; _price keeps whatever visibility
                                    // the previous content left it with.
                                    _price.setText("");
                                } else {
                                    _price.setVisibility(View.VISIBLE);
                                    NumberFormat nf = NumberFormat.getNumberInstance(Locale.ITALIAN);
                                    String formatted = nf.format(_currentContent.getPrice());
                                    _price.setText(formatted.trim() + " \u20AC");
                                }
                                _buy.setVisibility(View.VISIBLE);
                                // Like the website handler, this one reads _currentContent at
                                // click time.
                                _buyButtonLayout.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (_trackingInterface!=null){
                                            _trackingInterface.OnContactBuy(_currentContent.getECommerceUrl());
                                        }
                                        openUrlInBrowser(_currentContent.getECommerceUrl());
                                    }
                                });
                            }
                        }

                        // Runs inside the same UI-thread runnable, so the contact rows update
                        // together with the fields above.
                        instantiateContacts(_currentContent);
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each of the six rows is either shown with fixed label text and a click listener or set to
     * GONE. Unlike the handlers in showContent, these handlers capture the content parameter.
     */
    private void instantiateContacts(final Content content) {
        if (!isNullOrEmpty(content.getWebUrl()) && !isNullOrEmpty(content.getWebUrl().trim())) {
            _contactWebSiteLayout.setVisibility(View.VISIBLE);
            String domainName = getDomainName(content.getWebUrl().trim());
            if (domainName == null) {
                // Reads _currentContent rather than content; showContent passes _currentContent,
                // so both are the same object on that path.
                domainName = _currentContent.getWebUrl().trim();
            }
            _contactWebSiteTitle.setText("SITO WEB");
            _contactWebSiteDescription.setText(domainName);
            _contactWebSiteLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_trackingInterface!=null){
                        _trackingInterface.OnContactWebsite(content.getWebUrl());
                    }
                    // The raw, untrimmed URL is opened, while the row shows only the host.
                    Uri link = Uri.parse(content.getWebUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, link);
                    _context.startActivity(intent);
                }
            });
        } else {
            _contactWebSiteLayout.setVisibility(View.GONE);
        }

        if (!isNullOrEmpty(content.getYoutubeUrl()) && !isNullOrEmpty(content.getYoutubeUrl().trim())) {
            _contactYoutubeLayout.setVisibility(View.VISIBLE);
            _contactYoutubeTitle.setText("YOUTUBE");
            // Visibility depends on the URL, but the row's text comes from getYoutubeName, which
            // must be non-null whenever a URL is set.
            _contactYoutubeDescription.setText(content.getYoutubeName().trim());
            _contactYoutubeLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_trackingInterface!=null){
                        _trackingInterface.OnContactYoutube(content.getYoutubeUrl());
                    }
                    Uri link = Uri.parse(content.getYoutubeUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, link);
                    _context.startActivity(intent);
                }
            });
        } else {
            _contactYoutubeLayout.setVisibility(View.GONE);
        }

        if (!isNullOrEmpty(content.getEmail()) && !isNullOrEmpty(content.getEmail().trim())) {
            _contactEmailLayout.setVisibility(View.VISIBLE);
            _contactEmailTitle.setText("EMAIL");
            _contactEmailDescription.setText(content.getEmail().trim());
            _contactEmailLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_trackingInterface!=null){
                        _trackingInterface.OnContactEmail(content.getEmail());
                    }
                    // ACTION_SEND with the message/rfc822 type limits the chooser to mail-capable
                    // apps. EXTRA_EMAIL expects an array of addresses.
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {content.getEmail() });
                    emailIntent.setType("message/rfc822");

                    _context.startActivity(emailIntent);
                }
            });
        } else {
            _contactEmailLayout.setVisibility(View.GONE);
        }

        // Both coordinates must be nonzero, so a point with latitude 45.0 and longitude 0 hides
        // the row. getAddrName must be non-null when the row is shown.
        if (content.getLat() != 0 && content.getLong() != 0) {
            _contactCoordLayout.setVisibility(View.VISIBLE);
            _contactCoordTitle.setText("NAVIGATORE");
            _contactCoordDescription.setText(content.getAddrName().trim());
            _contactCoordLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri link = Uri.parse("http://maps.google.com/maps?daddr=" + content.getLat() + "," + content.getLong());
                    if (_trackingInterface!=null){
                        _trackingInterface.OnContactMaps(link.toString());
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, link);
                    _context.startActivity(intent);
                }
            });
        } else {
            _contactCoordLayout.setVisibility(View.GONE);
        }

        if (!isNullOrEmpty(content.getPhone()) && !isNullOrEmpty(content.getPhone().trim())) {
            _contactPhoneLayout.setVisibility(View.VISIBLE);
            _contactPhoneTitle.setText("TELEFONO");
            _contactPhoneDescription.setText(content.getPhone().trim());
            _contactPhoneLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri link;
                    Intent intent;
                    // A bare number such as "0212345" becomes "tel:0212345" and opens the dialer
                    // without placing a call. A value containing ':' is taken as a complete URI
                    // and opened with ACTION_VIEW.
                    if (!content.getPhone().contains(":")) {
                        link = Uri.parse("tel:" + content.getPhone());
                        intent = new Intent(Intent.ACTION_DIAL, link);
                    } else {
                        link = Uri.parse(content.getPhone());
                        intent = new Intent(Intent.ACTION_VIEW, link);
                    }

                    if (_trackingInterface!=null){
                        _trackingInterface.OnContactPhone(link.toString());
                    }
                    _context.startActivity(intent);

                }
            });
        } else {
            _contactPhoneLayout.setVisibility(View.GONE);
        }

        if (!isNullOrEmpty(content.getAttchmUrl()) && !isNullOrEmpty(content.getAttchmUrl().trim())) {
            _contactAttachmentLayout.setVisibility(View.VISIBLE);
            // The row is shown whenever the URL is set, so the attachment name and description
            // must be non-null then.
            _contactAttachmentTitle.setText(content.getAttchmName().trim());
            _contactAttachmentDescription.setText(content.getAttchmDescr().trim());
            _contactAttachmentLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The attachment opens through the Google Docs viewer, with its URL encoded as
                    // the viewer's url parameter.
                    Uri link = Uri.parse("http://docs.google.com/viewer?url=" + Uri.encode(content.getAttchmUrl()));
                    if (_trackingInterface!=null){
                        _trackingInterface.OnContactDocs(link.toString());
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Sets the URI and the text/html type together, because setting them
                    // separately would clear whichever was set first.
                    intent.setDataAndType(link, "text/html");
                    _context.startActivity(intent);
                }
            });
        } else {
            _contactAttachmentLayout.setVisibility(View.GONE);
        }
    }

    private String getDomainName(String url) {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
        return uri.getHost();
    }

    /**
     * Whitespace-only strings are not empty here, so callers also test the trimmed value.
     */
    private boolean isNullOrEmpty(String s){
        if (s== null || s.isEmpty()) return true;

        return false;
    }

    private void openUrlInBrowser(String url){
        // Unlike the contact rows, this path sets the data after building the Intent; the result
        // is the same VIEW intent with no chooser.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        _context.startActivity(i);
    }

    public void setCloseInfoContentListener(ICloseInfoContentListener closeInfoContentListener) {
        // A null listener makes taps on the close icon do nothing.
        this._closeInfoContentListener = closeInfoContentListener;
    }

}
