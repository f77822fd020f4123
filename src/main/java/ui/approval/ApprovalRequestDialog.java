/*
 * Fills a request dialog from values in the view model and wires its approve and reject buttons.
 * onViewCreated reads the request info and account once, then chooses the title, header colour and
 * which panel to show from the request's authentication method. For audio-pass requests it also
 * fills a certificate spinner. Approve stores the chosen certificate in the view model and starts
 * the device authentication activity from the host with request code 11. Reject closes an audio
 * token session where one applies and asks the host to reject.
 */
package ui.approval;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import app.auth.RequestViewModel;
import app.token.AudioTokenManager;
import app.token.TokenCertificate;
import com.quavevia.module.account.Account;
import com.quavevia.module.authentication.AuthenticationMethod;
import com.quavevia.module.authentication.RequestInfo;
import com.calsanix.quavevia.ui.authentication.AuthenticationDeviceActivity;
import com.calsanix.quavevia.ui.main.MainActivity;
import com.calsanix.centagatecloud.R;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Shows an incoming request. The view model and listener are set before the view is created; a
 * dialog recreated by the framework takes the host activity's.
 * Both buttons cast the listener to MainActivity.
 */
public class ApprovalRequestDialog extends DialogFragment {

    /**
     * Its LiveData are read by value and not observed, so the dialog shows the values present when
     * its view is created.
     */
    private RequestViewModel viewModel;
    /**
     * Receives the decision; a listener that is not a MainActivity fails with ClassCastException
     * only when a button is clicked.
     */
    private ApprovalListener listener;

    /**
     * Plain ArrayAdapter for the certificate spinner; each row shows the certificate's toString
     * text.
     */
    public class CertificateAdapter extends ArrayAdapter<TokenCertificate>
    {
        CertificateAdapter(Context context, int layout, ArrayList<TokenCertificate> certificates)
        {
            super(context, layout, certificates);
        }
    }

    public void setListener(ApprovalListener listener)
    {
        this.listener = listener;
    }

    /**
     * Closes the underlying dialog directly rather than through the fragment; when no dialog
     * exists yet the call does nothing.
     */
    @Override
    public void dismiss()
    {
        if (getDialog() != null)
        {
            getDialog().dismiss();
        }
    }

    public void setViewModel(RequestViewModel viewModel)
    {
        this.viewModel = viewModel;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title is removed here because requestFeature is only accepted before the window's
        // content view is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView
            (
                    LayoutInflater inflater,
                    ViewGroup container,
                    Bundle savedInstanceState
            )
    {
        // With a non-null container the layout is attached to it and the container is returned;
        // when container is null, the inflated layout itself becomes the root.
        View rootView = inflater.inflate
                ( R.layout.layout_alert_approval_request,
                        container);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Recreated by the framework (e.g. on rotation) without the setters: the host's own.
        if (viewModel == null) {
            viewModel = new ViewModelProvider(requireActivity()).get(RequestViewModel.class);
            listener = (ApprovalListener) requireActivity();
        }

        // The request info must already be set, since it is dereferenced below without a null
        // check.
        final RequestInfo requestInfo = viewModel.getRequestInfoLiveData().getValue();
        final Spinner listCertSelection = view.findViewById(R.id.list_cert_selection_certificates);
        LinearLayout layoutQrInfo = view.findViewById(R.id.layout_qr_info);
        ScrollView scrollDetailLayout = view.findViewById(R.id.scroll_layout_detail);
        RelativeLayout headerLayout = view.findViewById(R.id.header_layout);
        LinearLayout certLayout = view.findViewById(R.id.cert_layout);
        TextView titleAuthReqType = view.findViewById(R.id.title_type_req);
        TextView titleName = view.findViewById(R.id.title_name);

        // Only a layout holding both the QR panel and the detail scroll view is filled and gets
        // button handlers; otherwise the bare layout is shown with buttons that do nothing.
        if(layoutQrInfo != null && scrollDetailLayout != null) {
            Button btn_reject = view.findViewById(R.id.btn_reject);
            Button btn_approve = view.findViewById(R.id.btn_approve);
            Account account = viewModel.getAccountLiveData().getValue();

            // The account must be present; the name is first and last name joined by one space.
            titleName.setText(account.getAccountInfo().getFirstName() + " " + account.getAccountInfo().getLastName());

            // CR requests get the transaction title and header colour; every other method gets the
            // authentication title with the layout's header colour.
            if(requestInfo.getAuthenticationMethod() == AuthenticationMethod.CR)
            {
                titleAuthReqType.setText(getString(R.string.str_trans_request));
                headerLayout.setBackgroundColor(getContext().getColor(R.color.transaction_bar));
            }
            else
            {
                titleAuthReqType.setText(getString(R.string.str_auth_request));
            }

            // QR requests show their details in the QR panel only; all other methods hide that
            // panel and fill the detail fields instead.
            if (requestInfo.getAuthenticationMethod() == AuthenticationMethod.QR) {
                layoutQrInfo.setVisibility(View.VISIBLE);
                scrollDetailLayout.setVisibility(View.GONE);
                TextView txtApprovalQrInfo = view.findViewById(R.id.txt_approval_qr_info);
                txtApprovalQrInfo.setText(requestInfo.getDetails());
            } else {
                layoutQrInfo.setVisibility(View.GONE);
                // The detail line is written only for non-empty details, prefixed with "Detail :"
                // and a line break.
                if(requestInfo.getDetails() != null && !requestInfo.getDetails().isEmpty()) {
                    TextView txtDetail = view.findViewById(R.id.txt_detail);
                    txtDetail.setText("Detail :\n" + requestInfo.getDetails());
                }
                scrollDetailLayout.setVisibility(View.VISIBLE);
                TextView txtApprovalCompanyName = view.findViewById(R.id.txt_approval_company_name);
                TextView txtApprovalAppName = view.findViewById(R.id.txt_approval_app_name);
                TextView txtApprovalIpAddress = view.findViewById(R.id.txt_approval_ip_address);
                TextView txtApprovalLocation = view.findViewById(R.id.txt_approval_location);
                TextView txtApprovalRequestDate = view.findViewById(R.id.txt_approval_requet_date);
                TextView txtApprovalRequestTime = view.findViewById(R.id.txt_approval_request_time);
                TextView txtApprovalAuthMethod = view.findViewById(R.id.txt_approval_auth_method);

                // Only AUDIO_PASS shows the certificate picker; a method other than these three
                // leaves the method text as the layout has it.
                if (requestInfo.getAuthenticationMethod() == AuthenticationMethod.AUDIO_PASS)
                {
                    txtApprovalAuthMethod.setText(getString(R.string.title_audio_token_login));
                    certLayout.setVisibility(View.VISIBLE);
                    ArrayList<TokenCertificate> certificateList = viewModel.getCertificatesLiveData().getValue();

                    CertificateAdapter certAdapter = new CertificateAdapter
                            (
                                    getContext(),
                                    android.R.layout.simple_spinner_dropdown_item, certificateList
                            );

                    listCertSelection.setAdapter(certAdapter);
                }
                else if(requestInfo.getAuthenticationMethod() == AuthenticationMethod.CR)
                {
                    txtApprovalAuthMethod.setText(getString(R.string.title_cr_login));
                }
                else if(requestInfo.getAuthenticationMethod() == AuthenticationMethod.SOFT_CERT)
                {
                    txtApprovalAuthMethod.setText(getString(R.string.title_soft_cert_login));
                }

                String compName = account.getAccountInfo().getDisplayName();
                // Falls back to the company name when the display name is null, empty or one
                // space; for example " " falls back, but two spaces are kept and shown.
                if(compName == null || compName.equalsIgnoreCase("") || compName.equalsIgnoreCase(" "))
                {
                    compName = account.getAccountInfo().getCompanyName();
                }

                txtApprovalCompanyName.setText(compName);
                txtApprovalAppName.setText(requestInfo.getAppName());
                txtApprovalIpAddress.setText(requestInfo.getIp());

                // A location of exactly "-,-" is cleared on the RequestInfo object held by the
                // LiveData itself, so later readers of that object also see the empty string.
                if(requestInfo.getLocation() != null && requestInfo.getLocation().equals("-,-"))
                {
                    requestInfo.setLocation("");
                }

                txtApprovalLocation.setText(requestInfo.getLocation());
                txtApprovalRequestDate.setText(requestInfo.getRequestDate());
                txtApprovalRequestTime.setText(requestInfo.getRequestTime());
            }
            btn_approve.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (requestInfo.getAuthenticationMethod() == AuthenticationMethod.AUDIO_PASS) {
                        // With nothing selected, an error marker goes on the spinner's selected
                        // view if there is one, and approval stops with the dialog still open.
                        if (listCertSelection.getSelectedItem() == null) {
                            TextView errorText = (TextView) listCertSelection.getSelectedView();
                            if (errorText != null) {
                                errorText.setError(getString(com.quavevia.module.R.string.ERR_AUDIO_TOKEN_INVALID_CERTIFICATE));
                            }
                            return;
                        }
                        // The chosen certificate is stored in the view model before the
                        // authentication activity is started.
                        viewModel.setSelectedCertificate((TokenCertificate) listCertSelection.getSelectedItem());
                    }
                    MainActivity mainActivity = (MainActivity) listener;
                    Objects.requireNonNull(mainActivity);
                    Intent intent = new Intent(mainActivity, AuthenticationDeviceActivity.class);
                    // The activity is started from MainActivity, so the result with request code
                    // 11 arrives there, not in this fragment.
                    mainActivity.startActivityForResult(intent, 11);
                    getDialog().dismiss();
                }
            });

            btn_reject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (requestInfo.getAuthenticationMethod() == AuthenticationMethod.AUDIO_PASS) {
                        // For audio-pass requests the audio token session is closed before the
                        // host is told to reject.
                        AudioTokenManager.getInstance().closeSession();
                    }
                    MainActivity activity = (MainActivity) listener;
                    activity.rejectRequest();
                    getDialog().dismiss();
                }
            });
        }
    }

    @Override
    public void show(FragmentManager manager, String tag)
    {
        super.show(manager, tag);
    }
}
