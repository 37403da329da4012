/*
 * Decides how a PDF issue is shown and passes those settings to a PdfView. initPdf checks whether
 * a saved page exists for the key, then loads store info from the database on an IO thread. On the
 * main thread it calls loadPDF with the saved page, rich-content flag, device-dependent spacing
 * and fit policy, and the configured password. The query's subscription is held in a
 * CompositeDisposable that onStop clears.
 */
package com.welnebex.digitalpublishingguide.pdfactivity;

import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.welnebex.digitalpublishingguide.R;
import com.welnebex.digitalpublishingguide.base.Config;
import com.welnebex.digitalpublishingguide.helpers.repository.RepositoryInterface;
import com.welnebex.digitalpublishingguide.model.shop.StoreInfo;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

public class PdfPresenter {

    private PdfView pdfView;
    private RepositoryInterface repositoryHelper;
    private CompositeDisposable compositeDisposable;

    public PdfPresenter(PdfView pdfView, RepositoryInterface repositoryHelper) {
        this.pdfView = pdfView;
        this.repositoryHelper = repositoryHelper;
        compositeDisposable = new CompositeDisposable();
    }


    public void initPdf(String issueId, String pathFile) {
        // defaultPage is true only when nothing has been stored under this key yet.
        if (!repositoryHelper.containsPreference(issueId)) {
            loadPdf(true, issueId, pathFile);
        } else {
            loadPdf(false, issueId, pathFile);
        }
    }

    private void loadPdf(boolean defaultPage, final String issueId, final String pathFile) {
        repositoryHelper.getStoreFromDatabaseSingle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<StoreInfo>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so onStop can dispose the query before its callbacks reach a closed
                        // view.
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onSuccess(StoreInfo storeInfo) {
                        // The saved page is read here, after the store query returns, not at the
                        // time initPdf runs.
                        pdfView.loadPDF(getPageNumber(issueId), getFile(pathFile), issueId, storeInfo.isRichContentEnabled(), getSpacing(), getPassword(), getPageFitPolicy(), isLayoutRTL() ,defaultPage);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        pdfView.closePdfActivity();
                    }
                });
    }


    public File getFile(String pathFile) {
        return new File(pathFile);
    }

    public int getPageNumber(String id) {
        return repositoryHelper.getPageNumberOfCurrentIssue(id);
    }

    public void setPageNumber(String id, int page) {
        repositoryHelper.setPageNumberOfCurrentIssue(id, page);
    }

    public FitPolicy getPageFitPolicy() {
        // Reads the R.bool.isLand resource: true gives DOUBLE_PAGE here and spacing 0 in
        // getSpacing, false gives WIDTH and spacing 30.
        boolean isTablet = pdfView.getPresenterContext().getResources().getBoolean(R.bool.isLand);
        if (isTablet) {
            return FitPolicy.DOUBLE_PAGE;
        } else {
            return FitPolicy.WIDTH;
        }
    }

    public int getSpacing() {
        boolean isTablet = pdfView.getPresenterContext().getResources().getBoolean(R.bool.isLand);
        if (isTablet) {
            return 0;
        } else {
            return 30;
        }
    }

    public String getPassword() {
        return Config.PDF_PASS;
    }

    public void onStop() {
        // clear() disposes the held subscriptions but leaves the container usable for later loads.
        compositeDisposable.clear();
    }

    public boolean isLayoutRTL(){
        return false;
    }
}
