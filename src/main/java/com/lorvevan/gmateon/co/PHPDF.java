package com.lorvevan.gmateon.co;

import android.content.Context;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.XMLWorker;
import com.itextpdf.tool.xml.XMLWorkerFontProvider;
import com.itextpdf.tool.xml.XMLWorkerHelper;
import com.itextpdf.tool.xml.css.CssFile;
import com.itextpdf.tool.xml.css.StyleAttrCSSResolver;
import com.itextpdf.tool.xml.html.CssAppliersImpl;
import com.itextpdf.tool.xml.html.Tags;
import com.itextpdf.tool.xml.parser.XMLParser;
import com.itextpdf.tool.xml.pipeline.css.CSSResolver;
import com.itextpdf.tool.xml.pipeline.css.CssResolverPipeline;
import com.itextpdf.tool.xml.pipeline.end.PdfWriterPipeline;
import com.itextpdf.tool.xml.pipeline.html.HtmlPipeline;
import com.itextpdf.tool.xml.pipeline.html.HtmlPipelineContext;
import com.lorvevan.gmateon.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;

public class PHPDF {
    private static final String TAG = "PHPDF";

    public static void generatePDF(File myFile, String szHtmlContent, Context context) {

        PHLib.LOG(TAG, "#### generatePDF ###:" + szHtmlContent);
        // CREATE A DOCUMENT OBJECT, SPECIFIES IT'S SIZE, AND SIZE OF MARGINS.
        //1. Document Object 생성
        //2. File 이 생성 될 위치를 지정.
        //3. 문서의 페이지 크기를 지정.
        //4. 문서의 여백 지정.
        Document document = new Document(PageSize.A4, 50, 50, 50, 50);
        CssFile cssFile = null;
        PdfWriter writer = null;

        try {
            // If opening the file fails, the error is printed and no PDF is written.
            myFile.createNewFile();
            writer = PdfWriter.getInstance(document, new FileOutputStream(myFile));
            writer.setInitialLeading(12.5f);
            // 예외처리 exception
        } catch (DocumentException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // 문서 생성 시작점.
        document.open();

        // HTML 태그를 분석해서 이미지 / 표 / 폰트 등을 자동 처리
        XMLWorkerHelper instance = XMLWorkerHelper.getInstance();
        CSSResolver cssResolver = new StyleAttrCSSResolver();

        try {
            // A CSS load failure is only printed; addCss then receives null.
            cssFile = instance.getCSS(context.getResources().openRawResource(R.raw.pdf));
        } catch (Exception e) {
            e.printStackTrace();
        }
        cssResolver.addCss(cssFile);

        // HTML 파서 설정
        XMLWorkerFontProvider provider = new XMLWorkerFontProvider(XMLWorkerFontProvider.DONTLOOKFORFONTS);

        // The font is registered under the name the body style names below, so the family in the
        // markup must match this alias.
        provider.register("assets/fonts/malgun.ttf", "MalgunGothic");//한글 입력을 위해 malgun.ttf라는
        //고딕체의 외부폰트를 등록해주고 bodytag의 font-family의 이름도 바꿔준다.

        HtmlPipelineContext htmlContext = new HtmlPipelineContext(new CssAppliersImpl(provider));
        htmlContext.setTagFactory(Tags.getHtmlTagProcessorFactory());

        // HTML 파서 완료 & 출력준비.
        // (Pipeline)
        PdfWriterPipeline pdf = new PdfWriterPipeline(document, writer);
        HtmlPipeline html = new HtmlPipeline(htmlContext, pdf);
        com.itextpdf.tool.xml.pipeline.css.CssResolverPipeline css = new CssResolverPipeline(cssResolver, html);

        // XML Worker
        XMLWorker worker = new XMLWorker(css, true);
        XMLParser xmlParser = new XMLParser(worker, Charset.forName("UTF-8"));

        // 인쇄 HTML 계시기
        String content = "<html><head>" +
                "<body style='font-family: MalgunGothic;'>" +
                szHtmlContent +
                "</body></head></html>";

        StringReader strReader = new StringReader(content);

        try {
            xmlParser.parse(strReader);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The document is closed before the writer, so the PDF is finished before the writer is
            // released, also when the parser throws.
            document.close();
            writer.close();
        }
    }
    /**
     * Writes a fixed sample document into GmateSMART under app external storage, using the same
     * pipeline as generatePDF.
     */
    public static void goTEST(Context context) {
        String fileName = context.getString(R.string.SMSTITLE) + " - user_.pdf";
        CssFile cssFile = null;
        File folder = new File(context.getExternalFilesDir(null), "GmateSMART");
        // The result of mkdirs is ignored; a failure shows up later as an IOException from
        // createNewFile.
        if (!folder.isDirectory()) {
            folder.mkdirs();
        }

        Document document = new Document(PageSize.A4, 50, 50, 50, 50);
        PdfWriter writer = null;

        try {
            File myFile = new File(folder, fileName);
            myFile.createNewFile();
            writer = PdfWriter.getInstance(document, new FileOutputStream(myFile));
            writer.setInitialLeading(12.5f);
            // 예외처리 exception
        } catch (DocumentException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // 문서 생성 시작점.
        document.open();

        // HTML 태그를 분석해서 이미지 / 표 / 폰트 등을 자동 처리
        XMLWorkerHelper instance = XMLWorkerHelper.getInstance();
        CSSResolver cssResolver = new StyleAttrCSSResolver();

        try {
            cssFile = instance.getCSS(context.getResources().openRawResource(R.raw.pdf));
        } catch (Exception e) {
            e.printStackTrace();
        }
        cssResolver.addCss(cssFile);

        // HTML 파서 설정
        XMLWorkerFontProvider provider = new XMLWorkerFontProvider(XMLWorkerFontProvider.DONTLOOKFORFONTS);

        provider.register("assets/fonts/malgun.ttf", "MalgunGothic");//한글 입력을 위해 malgun.ttf라는
        //고딕체의 외부폰트를 등록해주고 bodytag의 font-family의 이름도 바꿔준다.

        HtmlPipelineContext htmlContext = new HtmlPipelineContext(new CssAppliersImpl(provider));
        htmlContext.setTagFactory(Tags.getHtmlTagProcessorFactory());

        // HTML 파서 완료 & 출력준비.
        // (Pipeline)
        PdfWriterPipeline pdf = new PdfWriterPipeline(document, writer);
        HtmlPipeline html = new HtmlPipeline(htmlContext, pdf);
        CssResolverPipeline css = new CssResolverPipeline(cssResolver, html);

        // XML Worker
        XMLWorker worker = new XMLWorker(css, true);
        XMLParser xmlParser = new XMLParser(worker, Charset.forName("UTF-8"));

        // 인쇄 HTML 계시기
        String content = "<html><head>" +
                "<body style='font-family: MalgunGothic;'>" +
                "<p>PDF 안에 들어갈 내용입니다.</p>" +
                "<br/><br/><br/>" +
                "<h3>한글, English, 漢字.</h3>" +
                "</body></head></html>";

        StringReader strReader = new StringReader(content);

        // html을 pdf 문서에 파싱시켜주는 부분.
        try {
            xmlParser.parse(strReader);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            document.close();
            writer.close();
        }
    }
}
