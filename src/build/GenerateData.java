public class GenerateData { public static void main(String[] a) {} }
